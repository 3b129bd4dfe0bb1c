/*
 * Stand-in for the UVC camera library's camera (a device, not rebuilt): offers two frame sizes
 * and, once previewing, delivers a generated RGBA test pattern (a gradient with a marker in the
 * top-left quarter) to the frame callback every 100 ms. Controls are kept by name.
 */
package com.herohan.uvcapp;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraHelper {
    public static final int FRAME_FORMAT_MJPEG = 7;
    private final Map<String, Integer> controls = new HashMap<>();
    private volatile IFrameCallback frameCallback;
    private volatile Size previewSize;
    private volatile Thread previewThread;
    public USBMonitor.UsbControlBlock ctrlBlock;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(FRAME_FORMAT_MJPEG, 640, 480), new Size(FRAME_FORMAT_MJPEG, 320, 240));
    }

    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    /** Sets the frame callback; the pixel format is always RGBA here. */
    public static void l(CameraHelper helper, IFrameCallback callback, int pixelFormat) {
        helper.frameCallback = callback;
    }

    public synchronized void setControl(String name, int value) {
        controls.put(name, value);
    }

    public synchronized Integer getControl(String name) {
        return controls.get(name);
    }

    public synchronized void startPreview() {
        if (previewThread != null) return;
        previewThread = new Thread(() -> {
            while (previewThread == Thread.currentThread()) {
                Size size = previewSize;
                IFrameCallback callback = frameCallback;
                if (size != null && callback != null) callback.onFrame(pattern(size.width, size.height));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "uvc-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public synchronized void close() {
        Thread thread = previewThread;
        previewThread = null;
        if (thread != null) thread.interrupt();
    }

    private static ByteBuffer pattern(int width, int height) {
        ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean marker = x < width / 2 && y < height / 2;
                frame.put((byte) (marker ? 255 : x * 255 / width)).put((byte) (y * 255 / height)).put((byte) (marker ? 0 : 128)).put((byte) 255);
            }
        }
        frame.rewind();
        return frame;
    }
}
