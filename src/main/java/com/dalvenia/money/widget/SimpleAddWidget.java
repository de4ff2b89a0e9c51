/*
 * For every widget id in the update, builds the simple-add layout, binds its add button to open
 * the transaction save dialog activity, and pushes the views to the widget manager.
 */
package com.dalvenia.money.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalvenia.money.R;
import com.dalvenia.money.activity.TransactionSaveDialogActivity;

public class SimpleAddWidget extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds)
        {
            // A new RemoteViews is built per id. Each gets the same click intent, with request
            // code 0 and no flags, so all instances open the same activity.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_simple_add);

            // Update the parts
            remoteViews.setOnClickPendingIntent(R.id.widget_simple_add_add, PendingIntent.getActivity(
                    context, 0, new Intent(context, TransactionSaveDialogActivity.class), 0));

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
