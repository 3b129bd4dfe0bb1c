/*
 * Stand-in for the UVC camera library's frame callback: one RGBA frame per call.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
