/*
 * Stand-in for the Flutter engine: its Dart executor (the messenger), its platform-view
 * registry and the codec pairing that the Dart side uses.
 */
package engine;

import android.content.Context;

import app.channel.SettingsHolder;
import io.flutter.plugin.platform.PlatformViewRegistry;

public final class PluginBinding {
    public final embedding.PluginBinding dartExecutor = new embedding.PluginBinding();
    public final PlatformViews platformViews;
    public final SettingsHolder settingsChannel = new SettingsHolder(dartExecutor);

    public PluginBinding(Context context) {
        platformViews = new PlatformViews(new PlatformViewRegistry(context));
    }

    /** Stand-in for the engine's platform-views controller. */
    public static final class PlatformViews {
        public final PlatformViewRegistry registry;

        PlatformViews(PlatformViewRegistry registry) {
            this.registry = registry;
        }
    }
}
