/*
 * Stand-in for the Flutter engine's platform-view factory: builds a view for a view id from the
 * creation params that Dart passes.
 */
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object creationParams);
}
