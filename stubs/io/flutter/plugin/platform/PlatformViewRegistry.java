/*
 * Stand-in for the Flutter engine's platform-view registry: factories by view type, and
 * views created from them when Dart asks for one.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;

public final class PlatformViewRegistry {
    public final Context context;
    public final HashMap<String, PlatformViewFactory> factories = new HashMap<>();
    public final HashMap<Integer, PlatformView> views = new HashMap<>();
    private int nextId;

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    /** Creates a view of the registered type; null when no factory has that type. */
    public PlatformView createView(String viewType, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) return null;
        int viewId = nextId++;
        PlatformView view = factory.create(context, viewId, creationParams);
        views.put(viewId, view);
        return view;
    }
}
