/*
 * Stand-in for the Flutter engine's Dart executor and its messenger. Routes a call by channel
 * name to the registered handler and hands back its success, error or notImplemented reply (an
 * exception from the handler becomes an error reply); calls made towards Dart are kept in
 * toDart, since no Dart program runs here. Records the entrypoint and arguments it was run with.
 */
package embedding;

import bridge.MethodResult;
import call.MethodCall;
import handler.CallHandler;
import messaging.SettingsMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginBinding implements SettingsMessenger {
    public final SettingsMessenger binaryMessenger = this;
    public final Map<String, CallHandler> handlers = new HashMap<>();
    public final List<Object[]> toDart = new ArrayList<>();
    public String entrypoint;
    public List<String> entrypointArgs;

    public void executeDartEntrypoint(String entrypoint, List<String> entrypointArgs) {
        this.entrypoint = entrypoint;
        this.entrypointArgs = entrypointArgs;
    }

    @Override
    public void setMethodCallHandler(String channel, CallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        synchronized (toDart) {
            toDart.add(new Object[] {channel, method, arguments});
        }
    }
}
