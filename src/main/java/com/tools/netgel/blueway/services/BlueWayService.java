/*
 * Each start command first enters the foreground with a low-importance notification that reopens
 * MainActivity. It then reads the disable flag and the update interval through a new store helper.
 * Requesting and removing updates use equal PendingIntents (request code 0, same target), so a
 * removal cancels the earlier request.
 */
package com.tools.netgel.blueway.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

/**
 * The app's foreground service. While the stored disable flag is 0 it asks Google Play services
 * for activity updates, which are delivered to ActivityRecognizedService; otherwise it removes
 * them and leaves the foreground.
 */
public class BlueWayService extends Service {

    public static final String CHANNEL_ID = "BlueWay";
    public static final int NOTIFICATION_ID = 1;
    /**
     * The stored disable flag, 0 when enabled; the widget keeps it in step with the store.
     */
    public static Integer disableService = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before startForeground posts on it; creating it again on later
        // starts reuses the same id.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.app_name)).build());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Runs before the flag is read, so even a disabled start enters the foreground, as a
        // service started with startForegroundService must.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.blueway_neg)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.blueway_description))
                .setContentIntent(contentIntent)
                .build());

        ActivityDatabaseHelper databaseHelper = new ActivityDatabaseHelper(this);
        disableService = databaseHelper.getDisableService();
        PendingIntent updatesIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognizedService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (disableService == 0) {
            // The stored interval is in seconds, so 30 becomes 30000 ms; the long literal makes
            // the multiplication use long arithmetic.
            ActivityRecognition.getClient(this).requestActivityUpdates(databaseHelper.getIntervalTime() * 1000L, updatesIntent);
        } else {
            ActivityRecognition.getClient(this).removeActivityUpdates(updatesIntent);
            // Passing true also removes the notification, while the service itself keeps running.
            stopForeground(true);
        }
        // Asks the system to recreate the service after it is killed, which runs this method
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
