package kr.pelnolia.might_pos;

import android.app.admin.DeviceAdminReceiver;

/** Device admin receiver. */
public final class AppDeviceAdminReceiver extends DeviceAdminReceiver {
}
