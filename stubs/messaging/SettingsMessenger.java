/*
 * Stand-in for the Flutter engine's binary messenger: carries method calls between Dart and the
 * platform by channel name.
 */
package messaging;

import bridge.MethodResult;
import call.MethodCall;
import handler.CallHandler;

public interface SettingsMessenger {
    /** Registers the platform handler of a channel; null removes it. */
    void setMethodCallHandler(String channel, CallHandler handler);

    /** Dart to platform: hands the call to the channel's handler. */
    void send(String channel, MethodCall call, MethodResult result);

    /** Platform to Dart: delivers a call on a channel to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
