/*
 * Install-session option of API 31 and later: update without asking the user where allowed.
 */
package io.flutter.plugin.platform;

import android.content.pm.PackageInstaller;

public final class q_2 {
    private q_2() {
    }

    public static void g(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
