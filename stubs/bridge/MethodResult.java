/*
 * Stand-in for the Flutter engine's method-call result: the one reply a call gets.
 */
package bridge;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
