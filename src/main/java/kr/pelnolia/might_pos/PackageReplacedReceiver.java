/*
 * Watches for the app's own package-replaced broadcast and starts the app's launch activity again.
 * A failed start is logged and does not throw.
 */
package kr.pelnolia.might_pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Relaunches the app after it has been replaced by an update.
 * Guarded in case the launch is refused.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            try {
                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    // NEW_TASK lets a receiver context start an activity, and CLEAR_TASK discards
                    // any existing task so the app opens on a fresh launch screen.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launch);
                }
            } catch (Exception ex) {
                Log.w("POS_Installer", "relaunch failed: " + ex.getMessage());
            }
        }
    }
}
