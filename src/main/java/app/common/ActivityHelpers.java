/*
 * Activity and view helpers: plugin registration with an engine, a string extra of the launching
 * intent, bringing the primary task to the front, the edition named in the manifest, a focus
 * search over a view tree.
 */
package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import app.trace.ViewFilter;
import engine.PluginBinding;
import kr.pelnolia.might_pos.MainActivity;
import kr.pelnolia.might_pos.PluginState;

public final class ActivityHelpers {
    private ActivityHelpers() {
    }

    /** Registers the app's plugins with the engine; the app bundles none beyond its channels. */
    public static void registerPlugins(PluginBinding flutterEngine) {
        PluginState.registered = true;
    }

    /** The launching intent's string extra under key, or null. */
    public static String stringExtra(Activity activity, String key) {
        return activity.getIntent() != null ? activity.getIntent().getStringExtra(key) : null;
    }

    /** Moves the task of the primary MainActivity to the front. */
    public static void moveTaskToFront(Activity activity) {
        int taskId = MainActivity.activeTaskId;
        if (taskId < 0) return;
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(taskId, 0);
    }

    /** The "edition" meta-data of the application in the manifest, or "" when there is none. */
    public static String edition(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String edition = info.metaData != null ? info.metaData.getString("edition") : null;
            return edition != null ? edition : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** true when the view or one of its descendants is accepted by the filter. */
    public static boolean anyViewMatches(View view, ViewFilter filter) {
        if (filter.accept(view)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (anyViewMatches(group.getChildAt(index), filter)) return true;
            }
        }
        return false;
    }
}
