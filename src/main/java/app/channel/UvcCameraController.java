/*
 * The bread camera: one UVC camera opened through USBMonitor, whose RGBA frames are kept as the
 * latest frame. State is one of none, perm, opening, open and fail, with a user message in error.
 * Configuration (rotation, cropRect = left, top, width, height as fractions of the frame and a
 * tilt in degrees, focusTarget, exposureTarget) is applied by DeviceTask 5 and at capture.
 */
package app.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import app.uvc.CallbackTask;
import app.uvc.CameraInitTask;
import kotlin.collections.CollectionsKt;
import kr.pelnolia.might_pos.MainActivity;
import kr.pelnolia.might_pos.UsbPrinter;

/**
 * All state is static and volatile because the main-thread handler, the frame callback and capture
 * callers on other threads read and write it; only ensureMonitor is an instance method, reached
 * through instance.
 */
public final class UvcCameraController {
    public static final UvcCameraController instance = new UvcCameraController();
    public static volatile MainActivity activity;
    /**
     * Set by ensureMonitor to the application context, so any Context passed in serves.
     */
    public static volatile Context appContext;
    public static volatile boolean permissionPending;
    /**
     * Written by openCamera ("none", "perm" or "opening"), onDeviceOpen ("open"), setState and
     * retryLater ("fail"); status() reports it as is.
     */
    public static volatile String state = "none";
    public static volatile String error = "";
    /**
     * Both are written only by retryLater: the wall-clock time in ms of the failure and the delay
     * in ms it asked for.
     */
    public static volatile long failTime;
    public static volatile long retryDelay;
    /**
     * Wall-clock time of the last openCamera call made after the monitor exists.
     */
    public static volatile long openRequestedAt;
    public static volatile CameraHelper camera;
    public static volatile USBMonitor monitor;
    public static volatile Size previewSize;
    public static volatile Object previewSink;
    public static volatile IFrameCallback frameSink;
    /**
     * Main-looper handler for the delayed DeviceTask posts and the watchdog.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable watchdog = new DeviceTask(1);
    /**
     * The watchdog is posted with this token so that setState can drop it with
     * removeCallbacksAndMessages(watchdogToken) without touching other posts.
     */
    public static final Object watchdogToken = new Object();
    public static volatile int rotation;
    /**
     * captureJpeg reads indices 0 to 4; null means the whole frame with no tilt.
     */
    public static volatile float[] cropRect;
    /**
     * The last value set through handleTune, reapplied by refreshPreview on every open; null
     * leaves that control untouched.
     */
    public static volatile Integer focusTarget;
    public static volatile Integer exposureTarget;
    /**
     * The buffer passed to frameSink, stored as is; captureJpeg rewinds it before reading, and
     * setState clears it so a capture waits for a frame of the new session.
     */
    private static volatile ByteBuffer lastFrame;
    private static volatile long lastFrameAt;

    /**
     * Creates and registers the monitor only once; later calls just refresh appContext.
     */
    public void ensureMonitor(Context context) {
        appContext = context.getApplicationContext();
        if (monitor == null) {
            monitor = new USBMonitor(appContext, new UsbConnectListener());
            monitor.register();
        }
    }

    public static boolean isCameraDevice(UsbDevice device) {
        return device != null && UsbPrinter.hasInterfaceClass(device, UsbConstants.USB_CLASS_VIDEO);
    }

    /**
     * Does nothing until ensureMonitor has created the monitor.
     */
    public static void openCamera() {
        if (monitor == null) return;
        openRequestedAt = System.currentTimeMillis();
        UsbDevice found = null;
        // Keeps the last video-class device in list order, not the first.
        for (UsbDevice device : monitor.getDeviceList()) {
            if (isCameraDevice(device)) found = device;
        }
        if (found == null) {
            setState("none", "USB 카메라가 연결되지 않았습니다");
            handler.postDelayed(new DeviceTask(0), 30000L);
            return;
        }
        // Permission is requested in both states; the state only tells whether the user still has
        // to grant it.
        state = monitor.hasPermission(found) ? "opening" : "perm";
        handler.postDelayed(new DeviceTask(3), 30000L);
        monitor.requestPermission(found);
    }

    /** The device is open: start the camera at the largest offered size, frames to frameSink. */
    public static void onDeviceOpen(USBMonitor.UsbControlBlock ctrlBlock) {
        CameraHelper helper = new CameraHelper();
        helper.open(ctrlBlock);
        // sizes.get(0) needs at least one offered size. The loop keeps the largest area with a
        // strict comparison, so ties keep the earlier entry: from 640x480 (307200) and 1280x720
        // (921600) it picks 1280x720.
        List<Size> sizes = helper.getSupportedSizeList();
        Log.i("BreadUvc", "sizes " + CollectionsKt.joinToString(sizes, ",", "", "", -1, "", new SizeFormatter()));
        Size best = sizes.get(0);
        for (Size size : sizes) if (size.width * size.height > best.width * best.height) best = size;
        previewSize = best;
        helper.setPreviewSize(best);
        frameSink = frame -> {
            lastFrame = frame;
            lastFrameAt = SystemClock.uptimeMillis();
        };
        // A fresh single-thread executor is created on every open to run CallbackTask with this
        // helper and callback.
        Executors.newSingleThreadExecutor().execute(new CallbackTask(helper, frameSink, 0));
        // camera is set before refreshPreview because refreshPreview reads camera and returns at
        // once when it is null.
        camera = helper;
        refreshPreview();
        helper.startPreview();
        state = "open";
        error = "";
        // The watchdog first runs 15 s after the preview starts.
        handler.postAtTime(watchdog, watchdogToken, SystemClock.uptimeMillis() + 15000L);
    }

    /**
     * Fields are cleared before the helper is closed, so status, handleTune and refreshPreview
     * that read camera afterwards see null instead of a closing camera; the watchdog is cancelled
     * too.
     */
    public static void setState(String newState, String message) {
        CameraHelper helper = camera;
        camera = null;
        frameSink = null;
        lastFrame = null;
        handler.removeCallbacksAndMessages(watchdogToken);
        if (helper != null) helper.close();
        state = newState;
        error = message;
    }

    public static void retryLater(long delay, String message) {
        setState("fail", message);
        failTime = System.currentTimeMillis();
        retryDelay = delay;
    }

    /** A camera whose frames stopped for 10 s is closed and retried after 5 s. */
    public static void checkPreview() {
        // Example: lastFrameAt 20000 and now 30500 gives 10500 > 10000, so the camera is closed
        // and a retry after 5 s is recorded.
        if (camera != null && SystemClock.uptimeMillis() - lastFrameAt > 10000L) {
            retryLater(5000L, "카메라 영상이 멈췄습니다");
        }
    }

    public static void refreshPreview() {
        CameraHelper helper = camera;
        if (helper == null) return;
        // Null targets are skipped, and nothing happens while the camera is closed.
        if (focusTarget != null) helper.setControl("focus", focusTarget);
        if (exposureTarget != null) helper.setControl("exposure", exposureTarget);
    }

    public static Map<String, Object> status() {
        Map<String, Object> status = new LinkedHashMap<>();
        // One snapshot of camera keeps open, size, focus and expo consistent with each other even
        // if setState runs meanwhile.
        CameraHelper helper = camera;
        status.put("state", state);
        status.put("error", error);
        status.put("open", helper != null);
        status.put("size", previewSize != null && helper != null ? previewSize.width + "x" + previewSize.height : null);
        status.put("rot", rotation);
        status.put("crop", cropRect != null);
        status.put("focus", helper != null ? helper.getControl("focus") : null);
        status.put("expo", helper != null ? helper.getControl("exposure") : null);
        return status;
    }

    /** Sets one control: op "focus" or "expo" with "value"; answers the value now in force. */
    public static Map<String, Object> handleTune(Context context, String op, Map args) {
        CameraHelper helper = camera;
        if (helper == null) throw new IllegalStateException("camera not open");
        // "expo" maps to "exposure"; "focus" and "exposure" pass unchanged, and the reply key is
        // op as given.
        String control = "expo".equals(op) ? "exposure" : op;
        if (!"focus".equals(control) && !"exposure".equals(control)) throw new IllegalArgumentException("unknown op " + op);
        Object value = args.get("value");
        if (!(value instanceof Number)) throw new IllegalArgumentException("value required");
        // intValue truncates, so 12.7 sets 12; the value is then kept as the target so the next
        // open reapplies it.
        helper.setControl(control, ((Number) value).intValue());
        if ("focus".equals(control)) focusTarget = ((Number) value).intValue();
        else exposureTarget = ((Number) value).intValue();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", true);
        // The reply reads the control back from the camera instead of echoing the request.
        reply.put(op, helper.getControl(control));
        return reply;
    }

    /**
     * A JPEG of the latest frame, cropped and rotated as configured, its longer side at most
     * side pixels unless big; opens the camera and waits up to 8 s for a frame; null when none.
     */
    public static byte[] captureJpeg(Context context, int side, int quality, boolean big) throws InterruptedException {
        // The wait below blocks the calling thread, polling every 50 ms for at most 8 s.
        if (camera == null) handler.post(new CameraInitTask(context, 3));
        long deadline = SystemClock.uptimeMillis() + 8000L;
        while (lastFrame == null && SystemClock.uptimeMillis() < deadline) Thread.sleep(50);
        // Frame and size are read once so later changes by setState cannot mix two sessions.
        ByteBuffer frame = lastFrame;
        Size size = previewSize;
        if (frame == null || size == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer advances the buffer position, so without rewinding a second capture
        // of the same frame would read from its end.
        frame.rewind();
        bitmap.copyPixelsFromBuffer(frame);
        float[] crop = cropRect;
        int left = 0, top = 0, width = size.width, height = size.height;
        Matrix matrix = new Matrix();
        if (crop != null) {
            // Example with 1280x720 and crop {0.1, 0.2, 0.5, 0.5, 3}: left 128, top 144, width
            // 640, height 360. The clamps keep the rectangle inside the bitmap, which createBitmap
            // requires.
            left = clamp(Math.round(crop[0] * size.width), 0, size.width - 1);
            top = clamp(Math.round(crop[1] * size.height), 0, size.height - 1);
            width = clamp(Math.round(crop[2] * size.width), 1, size.width - left);
            height = clamp(Math.round(crop[3] * size.height), 1, size.height - top);
            // The tilt and the configured rotation add up; createBitmap sizes the output to the
            // rotated bounds.
            matrix.postRotate(crop[4]);
        }
        matrix.postRotate(rotation);
        int longer = Math.max(width, height);
        // Scaling is judged on the cropped size: a 640x360 crop with side 320 is scaled by 0.5 to
        // 320x180; big skips this.
        if (!big && longer > side) matrix.postScale(side / (float) longer, side / (float) longer);
        Bitmap result = Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Low never exceeds high here, because left is at most width - 1, which leaves width - left at
     * least 1.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }
}
