/*
 * Stand-in for the Flutter engine's method-call handler of one channel.
 */
package handler;

import bridge.MethodResult;
import call.MethodCall;

public interface CallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws Exception;
}
