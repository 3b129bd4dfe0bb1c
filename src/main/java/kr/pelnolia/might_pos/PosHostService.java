/*
 * A started foreground service that posts an ongoing notification on each start, which opens
 * MainActivity, and then stops itself unless Rules.isMainRole holds. On the first start of an
 * instance that passes the role check, it takes a partial wake lock and a multicast lock; on the
 * first such start in a process it also loads the config and runs the host work on a new thread.
 * The static hostStarted flag keeps later starts from repeating that thread. onDestroy releases
 * whichever locks this instance holds and ignores any error while releasing them.
 */
package kr.pelnolia.might_pos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import app.common.ForegroundServices;

import app.channel.AuthConfig;

import com.serenegiant.encoder.helper.TaskRunnable;

import support.Rules;

/**
 * Foreground host service. Starts the host work only when this device has the main role.
 */
public final class PosHostService extends Service {
    private static final int NOTIF_ID = 1;

    /** Set once the host work has been started in this process. */
    public static volatile boolean hostStarted;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.MulticastLock multicastLock;

    @Override
    public final IBinder onBind(Intent intent) {
        return null; // not bindable — pure foreground service
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created before the notification is built. The notification is posted
        // through ForegroundServices.startDataSync from API 29 and through startForeground on
        // older releases.
        nm.createNotificationChannel(HostNotifications.channel());
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = HostNotifications.builder(this)
            .setContentTitle("\ud3ec\uc2a4\ub370\uc774 \uba54\uc778\ud3ec\uc2a4 \uc2e4\ud589 \uc911")
            .setContentText("\ub9e4\uc7a5 \ud3ec\uc2a4 \u00b7 \ud0dc\ube14\ub9bf\uc774 \uc774 \uae30\uae30\uc5d0 \uc5f0\uacb0\ub429\ub2c8\ub2e4")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ForegroundServices.startDataSync(this, notif);
        } else {
            startForeground(NOTIF_ID, notif);
        }

        // Role guard: only the main role hosts.
        if (!Rules.isMainRole(this)) {
            Log.i("POS_HOST", "role is not main \u2014 host not started");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        UsbPrinter.INSTANCE.setCtx(getApplicationContext());

        if (wakeLock == null) {
            android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
            android.os.PowerManager.WakeLock wl =
                pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "posday:host");
            wl.acquire();
            wakeLock = wl;
            WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock ml =
                wifi.createMulticastLock("posday:discover");
            // The lock is not reference-counted, so the single release in onDestroy frees it.
            ml.setReferenceCounted(false);
            ml.acquire();         // for discovery
            multicastLock = ml;
            if (!hostStarted) {
                hostStarted = true;
                AuthConfig config = Rules.loadConfig(this);
                TaskRunnable task = new TaskRunnable(6, this, config);
                new Thread(task).start();
            }
        }

        // START_STICKY asks the system to recreate the service if its process is killed. Because
        // hostStarted is static, a fresh process starts at false and starts the thread again.
        return Service.START_STICKY;
    }

    @Override
    public final void onDestroy() {
        try {
            PowerManager.WakeLock wl = wakeLock;
            if (wl != null) wl.release();
        } catch (Throwable t) { /* ignore */ }
        try {
            WifiManager.MulticastLock ml = multicastLock;
            if (ml != null) ml.release();
        } catch (Throwable t) { /* ignore */ }
        super.onDestroy();
    }
}
