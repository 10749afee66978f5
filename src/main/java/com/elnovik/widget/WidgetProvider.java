/*
 * Home-screen widget that lists the names of topics stored as favourite or as
 * favourite-and-read-later. onUpdate reads them from TopicDBAdapter, joins them one per line, and
 * pushes the same RemoteViews with a tap-to-open-app intent to every given widget id. onReceive
 * calls onUpdate for all of this provider's widgets when it gets UPDATE_ACTION, and onEnabled logs
 * an analytics event.
 */
package com.elnovik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import java.util.Arrays;

/**
 * Home-screen widget listing the favourite topics; redrawn on "com.elnovik.update_action"
 * (sent when the topics drawer is closed with Done).
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Senders must use exactly this action string, or onReceive ignores their broadcast.
     */
    public static final String UPDATE_ACTION = "com.elnovik.update_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the standard widget broadcasts, such as the system's periodic update, dispatched
        // to onUpdate and onEnabled.
        super.onReceive(context, intent);
        if (UPDATE_ACTION.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Fetches every id bound to this provider, so all placed widgets are redrawn, not just
            // one.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        StringBuilder topics = new StringBuilder();
        // Both stored types count; topics A and B become the text "A\nB".
        for (Topic topic : TopicDBAdapter.getInstance(context).getTopicsByTypeIn(Arrays.asList(Constants.FAVOURITE, Constants.FAVOURITE_AND_READ_LATER))) {
            // Newlines go only between names, so there is no trailing blank line.
            if (topics.length() > 0) {
                topics.append('\n');
            }
            topics.append(topic.getTopicName());
        }

        // One PendingIntent opening the app's launcher screen is shared by every widget id in the
        // loop below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent open = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_my_topics));
            views.setTextViewText(R.id.widget_topics,
                    topics.length() > 0 ? topics : context.getString(R.string.widget_no_topics));
            views.setOnClickPendingIntent(R.id.widget_root, open);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first widget of this provider is placed.
        AnalyticsManager.log(Constants.FLURRY_WIDGET_ENABLED);
    }
}
