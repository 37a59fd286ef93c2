/*
 * Home-screen widget that switches a service-wide disabled flag on and off and shows the flag's
 * state as an image. onUpdate draws each instance and makes a tap send imageClickAction back to
 * this provider. onReceive handles that broadcast: it flips the flag in the database and in the
 * static BlueWayService.disableService, starts the service, and redraws every instance.
 * updateAction lets other code redraw the widgets from the static flag alone, without reading the
 * database. The stored value and the static field stay equal because each write assigns both in
 * one expression.
 */
package com.tools.netgel.blueway.widgets;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

public class BlueWayWidget1x1 extends AppWidgetProvider {

    public static String imageClickAction = "com.tools.netgel.blueway.WIDGET_IMAGE_CLICK";
    public static String updateAction = "com.tools.netgel.blueway.WIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityDatabaseHelper databaseHelper = new ActivityDatabaseHelper(context);
        if (imageClickAction.equals(intent.getAction())) {
            RemoteViews remoteViews = new RemoteViews( context.getPackageName(), R.layout.blueway_widget_1x1);
            // Loads the stored flag into the static field before testing it. A value of 0 means
            // enabled, so a tap here switches to disabled (1) and swaps in the widget image.
            if ((BlueWayService.disableService = databaseHelper.getDisableService()) == 0) {
                databaseHelper.setDisableService(BlueWayService.disableService = 1);
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway_widget);
                // When disabling, the service's notification, identified by NOTIFICATION_ID, is
                // removed.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(BlueWayService.NOTIFICATION_ID);
                }
                Toast.makeText(context, context.getString(R.string.blueway_disabled), Toast.LENGTH_SHORT).show();
            } else {
                databaseHelper.setDisableService(BlueWayService.disableService = 0);
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway);
                Toast.makeText(context, context.getString(R.string.blueway_enabled), Toast.LENGTH_SHORT).show();
            }
            // The service is started on both branches with call set to false so it can act on the
            // new flag. From Android 8 on it is started as a foreground service.
            final Intent serviceIntent = new Intent(context, BlueWayService.class);
            serviceIntent.putExtra("call", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            ComponentName thisWidget = new ComponentName(context, BlueWayWidget1x1.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Targets every instance of this widget, not only the one that was tapped. A partial
            // update keeps the click intent that onUpdate set.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        }
        if (updateAction.equals(intent.getAction())) {
            RemoteViews remoteViews = new RemoteViews( context.getPackageName(), R.layout.blueway_widget_1x1);
            // Reads only the in-memory flag, so the image reflects the last value set in this
            // process rather than the database.
            if (BlueWayService.disableService == 0) {
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway);
            } else {
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway_widget);
            }
            ComponentName thisWidget = new ComponentName(context, BlueWayWidget1x1.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        }
        // Every broadcast still reaches the base class, which dispatches system widget updates to
        // onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {

        final int count = appWidgetIds.length;

        for ( int i = 0; i < count; i++ ) {

            int widgetId = appWidgetIds[i];

            RemoteViews remoteViews = new RemoteViews( context.getPackageName(), R.layout.blueway_widget_1x1);

            // Every instance gets this same intent with request code 0, so they all share one
            // PendingIntent, and tapping any of them toggles the single shared flag.
            Intent intent = new Intent(context, BlueWayWidget1x1.class);
            intent.setAction(imageClickAction);
            ActivityDatabaseHelper databaseHelper = new ActivityDatabaseHelper(context);
            // Copies the stored flag into the static field, so later updateAction broadcasts draw
            // the same state as this update.
            if ((BlueWayService.disableService = databaseHelper.getDisableService()) == 0) {
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway);
            } else {
                remoteViews.setImageViewResource(R.id.appwidget_image, R.drawable.blueway_widget);
            }
            PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_image, pendingIntent);

            appWidgetManager.updateAppWidget( widgetId, remoteViews );

        }

    }
}
