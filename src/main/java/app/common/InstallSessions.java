/*
 * Install-session option of API 31 and later: update without asking the user where allowed.
 */
package app.common;

import android.content.pm.PackageInstaller;

public final class InstallSessions {
    private InstallSessions() {
    }

    public static void skipUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
