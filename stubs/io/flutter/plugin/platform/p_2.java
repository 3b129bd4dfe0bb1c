/*
 * Stand-in for the Flutter engine's platform-view registry: factories by view type in b, and
 * views created from them when Dart asks for one.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;

public final class p_2 {
    public final Context context;
    public final HashMap<String, PlatformViewFactory> b = new HashMap<>();
    public final HashMap<Integer, h_2> views = new HashMap<>();
    private int nextId;

    public p_2(Context context) {
        this.context = context;
    }

    /** Creates a view of the registered type; null when no factory has that type. */
    public h_2 createView(String viewType, Object creationParams) {
        PlatformViewFactory factory = b.get(viewType);
        if (factory == null) return null;
        int viewId = nextId++;
        h_2 view = factory.create(context, viewId, creationParams);
        views.put(viewId, view);
        return view;
    }
}
