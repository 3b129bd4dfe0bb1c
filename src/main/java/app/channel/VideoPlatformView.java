/*
 * Native view that plays one local video file onto a TextureView and reports events over a
 * per-view method channel. Creation params give path (default empty), loop and mute (both default
 * true). The player is built only once the texture's surface exists and is released when that
 * surface is destroyed. The four listener classes write videoWidth and videoHeight and call back
 * into applyVideoTransform and sendEvent.
 */
package app.channel;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import bridge.ChannelNames;
import bridge.MethodChannel;
import messaging.SettingsMessenger;
import kotlin.text.StringsKt;

import java.util.Map;

/**
 * TextureView 위에 MediaPlayer 로 비디오 파일을 재생하는 플랫폼 뷰.
 * 채널 이름은 `kr.pelnolia.might_pos/video_<id>` 이다.
 */
public final class VideoPlatformView implements io.flutter.plugin.platform.PlatformView, TextureView.SurfaceTextureListener {
    public final Handler mainHandler;
    public final TextureView textureView;
    public final MethodChannel eventChannel;
    public final String path;
    public final boolean loop;
    public final boolean mute;
    /**
     * Set during onSurfaceTextureAvailable and cleared to null by releasePlayer.
     */
    public MediaPlayer mediaPlayer;
    public Surface surface;
    /**
     * 0 until the player reports a size; applyVideoTransform waits until both dimensions are
     * positive.
     */
    public int videoWidth;
    public int videoHeight;

    public VideoPlatformView(Context context, int viewId, Map<?, ?> creationParams, SettingsMessenger messenger) {
        this.textureView = new TextureView(context);
        this.eventChannel = new MethodChannel(messenger, ChannelNames.concat("kr.pelnolia.might_pos/video_", viewId));
        this.mainHandler = new Handler(Looper.getMainLooper());
        Object o = creationParams.get("path");
        String str = o instanceof String ? (String) o : null;
        // A missing or non-String path becomes "", which onSurfaceTextureAvailable reports as
        // "no_path".
        this.path = str == null ? "" : str;
        Object loopParam = creationParams.get("loop");
        Boolean bool = loopParam instanceof Boolean ? (Boolean) loopParam : null;
        // A missing or non-Boolean value defaults to true, the same as for mute below.
        this.loop = bool != null ? bool.booleanValue() : true;
        Object muteParam = creationParams.get("mute");
        Boolean bool2 = muteParam instanceof Boolean ? (Boolean) muteParam : null;
        this.mute = bool2 != null ? bool2.booleanValue() : true;
        textureView.setSurfaceTextureListener(this);
    }

    // — TextureView.SurfaceTextureListener —

    @Override
    public android.view.View getView() {
        return textureView;
    }

    @Override
    public void dispose() {
        releasePlayer();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        String videoPath = path;
        // A blank path sends an error event and creates no player or Surface.
        if (StringsKt.isBlank(videoPath)) {
            sendEvent("error", "no_path");
            return;
        }
        try {
            Surface target = new Surface(surface);
            this.surface = target;
            MediaPlayer mediaPlayer2 = new MediaPlayer();
            this.mediaPlayer = mediaPlayer2;
            mediaPlayer2.setSurface(target);
            mediaPlayer2.setDataSource(videoPath);
            mediaPlayer2.setLooping(loop);
            // Mute is done by setting both channel volumes to zero; the audio track itself is
            // still decoded.
            if (mute) mediaPlayer2.setVolume(0.0f, 0.0f);
            mediaPlayer2.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            mediaPlayer2.setOnPreparedListener(new VideoPreparedListener(this));
            mediaPlayer2.setOnCompletionListener(new VideoCompletionListener(this));
            mediaPlayer2.setOnErrorListener(new VideoErrorListener(this));
            // Returns at once; VideoPreparedListener starts playback once preparation finishes.
            mediaPlayer2.prepareAsync();
        } catch (Exception error) {
            // Any failure from creating the Surface through prepareAsync becomes one error event,
            // with "open_failed" when there is no message.
            String message = error.getMessage();
            if (message == null) message = "open_failed";
            sendEvent("error", message);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyVideoTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releasePlayer();
        // Returning true tells the TextureView to release the SurfaceTexture itself once the
        // player is gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // — 보조 —

    /** 컨테이너를 가득 채우기 위한 중앙 크롭 — 크기 변경/준비 완료 시 호출 */
    public void applyVideoTransform() {
        TextureView tv = textureView;
        float viewW = tv.getWidth();
        float viewH = tv.getHeight();
        if (viewW <= 0 || viewH <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        // Example: a 1000x500 view and a 640x480 video give scale = max(1.5625, 1.0417) = 1.5625.
        // Then scaleX = 640*1.5625/1000 = 1.0 and scaleY = 480*1.5625/500 = 1.5.
        float scale = Math.max(viewW / (float) videoWidth, viewH / (float) videoHeight);
        Matrix matrix = new Matrix();
        float scaleX = (videoWidth * scale) / viewW;
        float scaleY = (videoHeight * scale) / viewH;
        // The TextureView first stretches the frame to the view, so these factors restore the
        // aspect ratio. Pivoting on the center crops the overflow equally on both sides, as with
        // the 1.5 height above.
        matrix.setScale(scaleX, scaleY, viewW / 2f, viewH / 2f);
        tv.setTransform(matrix);
    }

    /** MediaPlayer 와 Surface 를 해제한다. 예외는 무시한다 */
    public void releasePlayer() {
        try {
            MediaPlayer p = mediaPlayer;
            // The player is released before its Surface. Each step swallows its own exception so
            // the other still runs, and both fields end up null.
            if (p != null) p.release();
        } catch (Exception ig) {
        }
        mediaPlayer = null;
        try {
            Surface s = surface;
            if (s != null) s.release();
        } catch (Exception ig) {
        }
        surface = null;
    }

    /** 이벤트를 메인 스레드에서 보낸다 */
    public void sendEvent(String type, Object value) {
        // Events go out from the main thread through the posted runnable, whichever thread calls
        // this.
        BackgroundJob poster = new BackgroundJob(this, type, value, 1);
        mainHandler.post(poster);
    }
}
