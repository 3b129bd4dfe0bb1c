/*
 * Foreground start of the host service with its data-sync service type (API 29 and later).
 */
package app.common;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundServices {
    private ForegroundServices() {
    }

    public static void startDataSync(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
