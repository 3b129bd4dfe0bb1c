/*
 * Stand-in for the Flutter engine's method channel: a named channel on a messenger.
 */
package bridge;

import handler.CallHandler;
import messaging.SettingsMessenger;

public final class MethodChannel {
    public final SettingsMessenger messenger;
    public final String name;

    public MethodChannel(SettingsMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invokeMethod(name, method, arguments);
    }
}
