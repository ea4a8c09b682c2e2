/*
 * Runs as a started, unbound service that puts itself in the foreground with an ongoing,
 * low-importance notification while the menu pictures are made sharper; SetupUpscaleService runs
 * the same code under another name. Each start creates the channel and posts the notification. If
 * the platform refuses, the service only logs it and keeps running as a plain service.
 */
package io.github.veldatra.takedawn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

/** Keeps the app in the foreground, with a notification, while the menu
 *  pictures are made sharper. */
public class UpscaleService extends Service {
    private static final String CHANNEL = "upscale";
    private static final int ID = 0x146;

    /**
     * Binding is not offered; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager notices =
                getSystemService(NotificationManager.class);
            if (notices != null) {
                // Creating the channel on every start is harmless, since the platform keeps an
                // existing channel with the same id.
                notices.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Sharper menu pictures",
                    NotificationManager.IMPORTANCE_LOW));
            }
            // ID names this notification, so each later start replaces it rather than adding a
            // second one.
            startForeground(ID,
                new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Making sharper menu pictures (AI)")
                    .setStyle(new Notification.BigTextStyle()
                        .bigText("Making sharper menu pictures (AI). It goes on "
                            + "with the app in the background or its settings "
                            + "open, and waits while you race. The MODS page of "
                            + "the settings shows how far it is."))
                    .setOngoing(true)
                    .build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            Log.i("takedawn", "upscale: foreground service on");
        } catch (RuntimeException cannot) {
            Log.w("takedawn", "upscale: no foreground service: " + cannot);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        Log.i("takedawn", "upscale: foreground service off");
        super.onDestroy();
    }
}
