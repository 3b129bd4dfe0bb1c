/*
 * Notification channel and builder of the host service's ongoing notification.
 */
package com.herohan.uvcapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class j_2 {
    public static final String CHANNEL_ID = "pos_host";

    private j_2() {
    }

    public static void C() {
    }

    public static NotificationChannel c() {
        return new NotificationChannel(CHANNEL_ID, "POS host", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
