/*
 * Jobs chosen by mode: 1 sends a video view's event to Dart on its event channel, 2 replies with
 * the bread camera's status, 3 prints an ESC/POS test receipt on a USB printer and replies with
 * the bytes written or a USB_PRINT error. Replies of modes 2 and 3 go through the given handler.
 */
package app.channel;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import bridge.MethodResult;
import com.serenegiant.encoder.helper.TaskRunnable;
import kr.pelnolia.might_pos.UsbPrinter;

public final class BackgroundJob implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    public BackgroundJob(Object first, Object second, Object third, int mode) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                ((VideoPlatformView) first).eventChannel.invokeMethod((String) second, third);
                return;
            case 2:
                ((Handler) second).post(new TaskRunnable(5, third, UvcCameraController.status()));
                return;
            default:
                Handler handler = (Handler) second;
                MethodResult result = (MethodResult) third;
                try {
                    int written = UsbPrinter.INSTANCE.print((String) first, testReceipt());
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("ok", true);
                    reply.put("bytes", written);
                    handler.post(new TaskRunnable(5, result, reply));
                } catch (Exception e) {
                    handler.post(() -> result.error("USB_PRINT", e.getMessage(), null));
                }
        }
    }

    /** ESC @ (reset), a line of text, three line feeds, GS V 1 (partial cut). */
    public static byte[] testReceipt() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('@');
        out.writeBytes("USB PRINTER TEST\n".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {'\n', '\n', '\n', 0x1D, 'V', 1});
        return out.toByteArray();
    }
}
