/*
 * Immutable holder for one frame size and the format codes offered for it. The array is stored as
 * given.
 */
package app.channel;

public final class SizeInfo {
    public final int width;
    public final int height;
    public final int[] formats;

    public SizeInfo(int[] formats, int width, int height) {
        this.width = width;
        this.height = height;
        this.formats = formats;
    }
}
