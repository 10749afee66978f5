/*
 * Binds a list of Topic objects to rows inflated from topic_list_item, each showing the topic name
 * and a delete button. Tapping the button either downgrades a topic that combines block or
 * favourite with read later to plain READ_LATER in the database, or deletes the topic by name.
 * Either way the row is then collapsed by an animation. When the animation ends, the item is
 * removed from the list and the row's holder is flagged so getView inflates a new row instead of
 * reusing the collapsed one. The adapter keeps the caller's list object, so removals are visible
 * to the caller too.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

public class TopicListAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor with the caller's list, so this initial ArrayList is only a
     * placeholder.
     */
    private List<Topic> mTopicList = new ArrayList<Topic>();
    private LayoutInflater mInflater;
    private Context mContext;
    static final int ANIMATION_DURATION = 200;

    public TopicListAdapter(Context context, int textViewResourceId, List<Topic> list) {
        mTopicList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Topic cell = getItem(position);
        View view = convertView;
        final View cellView;

        // A row that was collapsed has its height shrunk and visibility set to GONE; reusing it
        // would show an empty row, so a row flagged needInflate is inflated afresh like a null
        // convertView.
        if (view == null) {
            view = mInflater.inflate(R.layout.topic_list_item, parent, false);
            setViewHolder(view);
        } else if (((ViewHolder) convertView.getTag()).needInflate) {
            view = mInflater.inflate(R.layout.topic_list_item, parent, false);
            setViewHolder(view);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setText(cell.getTopicName());
        // The topic name travels on the button's tag so the click handler can pass it to
        // deleteTopicFromDB via v.getTag().
        holder.imageButton.setTag(cell.getTopicName());
        // Final copy of the row so the anonymous listener can hand it to deleteCell for
        // collapsing.
        cellView = view;
        holder.imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //cluster is read later, so don't delete from topic
                int type = cell.getTopicType();
                // A combined type keeps the stored topic but drops the block or favourite part.
                // For example, BLOCK_AND_READ_LATER is saved as READ_LATER, while a plain BLOCK
                // topic is deleted by name. In both cases the row leaves this list.
                if (type == Constants.BLOCK_AND_READ_LATER || type == Constants.FAVOURITE_AND_READ_LATER){
                    cell.setTopicType(Constants.READ_LATER);
                    TopicDBAdapter.getInstance(mContext).updateTopic(cell);
                    deleteCell(cellView, position);
                }else {
                    if (deleteTopicFromDB((String) v.getTag()))
                        deleteCell(cellView, position);
                }
            }
        });

        return view;
    }

    public int getCount() {
        return mTopicList.size();
    }

    public Topic getItem(int position) {
        return mTopicList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * The list item is removed only in onAnimationEnd, so the adapter keeps the row until it has
     * finished collapsing; index is the position captured when the row was bound.
     */
    private void deleteCell(final View v, final int index) {
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mTopicList.remove(index);
                ViewHolder buttonHolder = (ViewHolder) v.getTag();
                // Marks the collapsed row so getView will not reuse it for another item.
                buttonHolder.needInflate = true;
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        collapse(v, al);
    }

    private void collapse(final View v, Animation.AnimationListener al) {
        // The height is read once before the animation starts; each frame sets it to initialHeight
        // minus initialHeight times the elapsed fraction. For example, 120 px at 0.25 gives 120 -
        // 30 = 90. On the final frame the view is hidden instead.
        final int intialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = intialHeight - (int) (intialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that this animation changes the view's layout
                // bounds rather than only drawing a transform.
                return true;
            }
        };

        if (al != null) {
            anim.setAnimationListener(al);
        }
        // 200 ms for the whole collapse.
        anim.setDuration(ANIMATION_DURATION);
        v.startAnimation(anim);
    }

    protected boolean deleteTopicFromDB(String topicName) {
        boolean topicDeleted = false;

        if (topicName != null) {
            // The delete result is not checked; any non-null name counts as deleted
            TopicDBAdapter.getInstance(mContext).deleteByTopicName(topicName);
            topicDeleted = true;
        }

        return topicDeleted;
    }

    /**
     * Caches the name and button views on the row's tag and clears needInflate for a freshly
     * inflated row.
     */
    private void setViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) view.findViewById(R.id.txtTopicName);
        holder.imageButton = (ImageButton) view.findViewById(R.id.imgBtnDelTopic);
        holder.needInflate = false;
        view.setTag(holder);
    }

    private class ViewHolder {
        public TextView text;
        ImageButton imageButton;
        public boolean needInflate;
    }

}
