/*
 * Stand-in for the Flutter engine's content-sensitivity channel, which routes calls to its
 * controller.
 */
package sensitivity;

public class ViewChannelHost {
    public Object controller;
}
