/*
 * Stand-in for the UVC camera library's frame size: format type, width and height.
 */
package com.serenegiant.usb;

public final class Size {
    public final int type;
    public final int width;
    public final int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
