/*
 * Notification channel and builder of the host service's ongoing notification.
 */
package kr.pelnolia.might_pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class HostNotifications {
    /**
     * Shared by channel() and builder(), so notifications built here post to the channel channel()
     * creates once it is registered with NotificationManager.
     */
    public static final String CHANNEL_ID = "pos_host";

    private HostNotifications() {
    }

    public static NotificationChannel channel() {
        // Low importance shows the ongoing notification without sound.
        return new NotificationChannel(CHANNEL_ID, "POS host", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
