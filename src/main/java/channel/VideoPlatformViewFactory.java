/*
 * Builds a VideoPlatformView for each video view that Dart creates, with its creation params
 * (path, loop, mute) and an event channel on the given messenger.
 */
package channel;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import app.channel.VideoPlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformView;
import messaging.SettingsMessenger;

public final class VideoPlatformViewFactory extends PlatformViewFactory {
    public final SettingsMessenger messenger;

    public VideoPlatformViewFactory(SettingsMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object creationParams) {
        Map<?, ?> params = creationParams instanceof Map ? (Map<?, ?>) creationParams : Collections.emptyMap();
        return new VideoPlatformView(context, viewId, params, messenger);
    }
}
