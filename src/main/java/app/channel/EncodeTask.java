/*
 * Captures a JPEG from the camera controller at the given size with the audio flag, then posts the
 * bytes, or null on failure, through the handler for delivery to the method result.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;

import bridge.MethodResult;

import kr.pelnolia.might_pos.MainActivity;

/**
 * 카메라 캡처를 백그라운드에서 수행하고 결과 바이트(실패 시 null)를 핸들러로 회신한다.
 */
public final class EncodeTask implements Runnable {
    public final MainActivity activity;
    public final int width;
    public final int height;
    public final boolean enableAudio;
    public final Handler handler;
    public final MethodResult result;

    public EncodeTask(MainActivity activity, int width, int height, boolean enableAudio, Handler handler, MethodResult result) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.enableAudio = enableAudio;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        byte[] b = null;
        try {
            Context applicationContext = this.activity.getApplicationContext();
            // Uses the application context rather than the activity. Any throwable leaves b null,
            // so the reply is still posted.
            b = UvcCameraController.captureJpeg(applicationContext, this.width,
                    this.height, this.enableAudio);
        } catch (Throwable th) {
        }
        this.handler.post(new com.serenegiant.encoder.helper.TaskRunnable(4, this.result, b));
    }
}
