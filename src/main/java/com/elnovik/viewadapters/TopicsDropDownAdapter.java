package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter. Positions 0-3 are fixed section rows with icons and counters; every later
 * position is a plain topic row.
 */
public class TopicsDropDownAdapter extends ArrayAdapter<String> {

    private static int TYPE_SECTION = 0;
    private static int TYPE_TOPIC = 1;
    private LayoutInflater mInflater;
    private Spinner mSpinner;
    private int colorSelected;

    /**
     * These fields are static and shared by all instances. Each constructor reloads readItems and
     * resets the notification list.
     */
    private static List<Long> readItems;
    private static List<Clusters> notificaions;

    private static int POSITION_READ_LATER = 1;
    private static int POSITION_NOTIFICATION = 2;
    private static int POSITION_MY_TPOICS = 3;
    private String TAG = getClass().getCanonicalName();
    /**
     * -1 means the count has not been fetched yet. The count is only shown when it is positive.
     */
    private static int numberOfNotifcations = -1;
    private static int maxNotifications;

    public TopicsDropDownAdapter(Context context, List<String> topics, Spinner spinner) {
        super(context, R.layout.dropdown_list_item, topics);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSpinner = spinner;
        colorSelected = getContext().getResources().getColor(R.color.primary);

        readItems = ItemMetaDataDbAdapter.getInstance(getContext()).getReadItemsIds();
        notificaions = new ArrayList<>();
        fetchNumberOfNotifcations();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 4 is POSITION_MY_TPOICS + 1, the first topic row.
        return position < 4 ? TYPE_SECTION : TYPE_TOPIC;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.action_bar_drop_down, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(getItem(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        int selectedPos = mSpinner.getSelectedItemPosition();
        int toInflate = (type == TYPE_SECTION) ? R.layout.dropdown_list_item :
                R.layout.dropdown_list_item_topic;

        // convertView is never reused here; each call inflates a new row of the layout for its
        // type.
        View view = mInflater.inflate(toInflate, parent, false);

        if (type == TYPE_SECTION) {
            TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.title);
            TextView value = (TextView) view.findViewById(R.id.value);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            int drawableId = getIconResourceId(position);
            // -1 from getIconResourceId means the position has no icon.
            if (drawableId != -1) {
                icon.setImageDrawable(getContext().getResources().getDrawable(drawableId));
            }

            tv.setText(getItem(position));
            if (position == selectedPos) {
                icon.setColorFilter(colorSelected, PorterDuff.Mode.SRC_ATOP);
            }

            // While a topic below the sections is selected, the My topics section icon is
            // highlighted as well.
            if (selectedPos > POSITION_MY_TPOICS && position == POSITION_MY_TPOICS) {
                icon.setColorFilter(colorSelected, PorterDuff.Mode.SRC_ATOP);
            }

            value.setTextColor(colorSelected);
            if (position == POSITION_READ_LATER) {
                List<Long> items = ItemMetaDataDbAdapter.getInstance(getContext()).getReadLaterItemsIds();
                if (items.size() > 0) {
                    // The read-later count is queried from the database on every drop-down render.
                    // An empty list shows blank text, not 0.
                    value.setText("" + items.size());
                }
                else {
                    value.setText("");
                }
            }
            if (position == POSITION_NOTIFICATION) {
                // Zero and the unfetched value -1 both leave the notification value blank.
                if (numberOfNotifcations > 0) {
                    value.setText("" + numberOfNotifcations);
                }
            }
        } else if (type == TYPE_TOPIC) {
            // The topic layout's root view is itself a TextViewPlus.
            TextViewPlus tv = (TextViewPlus) view;
            tv.setText(getItem(position));
        }
        return view;
    }

    private int getIconResourceId(int position) {
        int iconResId = -1;
        switch (position) {
            case 0:
                iconResId = R.drawable.dd_icon_allnews;
                break;
            case 1:
                iconResId = R.drawable.dd_icon_readlater;
                break;
            case 2:
                iconResId = R.drawable.dd_icon_notification;
                break;
            case 3:
                iconResId = R.drawable.dd_icon_mytopics;
                break;
            default:
                break;
        }
        return iconResId;
    }

    public void fetchNumberOfNotifcations() {
        String apiUrl = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost();
        String subsys = LocaleManager.getInstance().getCurrentLocale().getSubsystem();

        // Produces host + "api3/<subsys>/get_notifications_summary/0/30.json"; %3$s prints the
        // integer 30 as "30".
        apiUrl += String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json", subsys, 0, 30);

        HTTPSConnection httpsLoader = new HTTPSConnection(getContext());
        // The result is only written to static fields; the drop-down shows it on its next render.
        httpsLoader.getDataAsync(apiUrl, new Callback() {
            @Override
            public void onFailure(final Request request, IOException e) {
                LogUtils.LOGI(TAG, "Failed to request number of notifications");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A failed response throws before any field is touched, so the previous count
                // remains.
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                try {
                    Gson gson = new Gson();
                    LatestNewsResultModel responseObj =
                            gson.fromJson(response.body().string(), LatestNewsResultModel.class);

                    maxNotifications = responseObj.maxResults;
                    // Each related item already read subtracts one, including several within the
                    // same cluster. For example, maxResults 30 with 4 read items gives 26.
                    int count = maxNotifications;
                    notificaions = responseObj.getClusters();
                    for(Clusters c : notificaions){
                        List<RelatedItems> items = c.getRelatedItems();
                        if (items != null && items.size() != 0) {
                            for(RelatedItems item : items) {
                                if (readItems.contains(item.getItemID())) {
                                    count--;
                                }
                            }
                        }
                    }

                    numberOfNotifcations = count;
                    LogUtils.LOGI(TAG, "Number of notifications = " + numberOfNotifcations);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Recomputes the count from the cached clusters after the read state changes, with no network
     * call.
     */
    public void updateNotifcaionsCount() {
        readItems = ItemMetaDataDbAdapter.getInstance(getContext()).getReadItemsIds();
        int count = maxNotifications;
        // Before any fetch succeeds the list is empty, so the count equals maxNotifications.
        for(Clusters c : notificaions){
            List<RelatedItems> items = c.getRelatedItems();
            if (items != null && items.size() != 0) {
                for(RelatedItems item : items) {
                    if (readItems.contains(item.getItemID())) {
                        count--;
                    }
                }
            }
        }

        numberOfNotifcations = count;
    }

}
