/*
 * Reads the PackageInstaller status from each broadcast. A pending-user-action status starts the
 * supplied confirmation intent in a new task. Any other status is stored with its message in
 * static volatile fields and logged.
 */
package kr.pelnolia.might_pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives the result of the self-update PackageInstaller session and keeps the last status.
 * On STATUS_PENDING_USER_ACTION it starts the confirmation activity instead.
 */
public final class InstallStatusReceiver extends BroadcastReceiver {
    /** PackageInstaller STATUS_* for the last self-update install; null until one completes. */
    public static volatile Integer installStatus;
    public static volatile String statusMessage = "";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without the status extra reads as Integer.MIN_VALUE and is stored like any
        // other status.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            // Returning here leaves installStatus and statusMessage unchanged, so they keep the
            // last non-pending result.
            return;
        }
        installStatus = status;
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        statusMessage = msg == null ? "" : msg;
        Log.i("POS_Installer", "install status=" + status + " msg=" + statusMessage);
    }
}
