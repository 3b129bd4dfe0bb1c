/*
 * Stores the new video size on the owning view and recomputes its crop. applyVideoTransform does
 * nothing while either size is still zero.
 */
package app.channel;

import android.media.MediaPlayer;

/**
 * 비디오 크기가 바뀌면 크기를 기록하고 중앙 크롭 변환 행렬을 다시 적용한다.
 */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoPlatformView owner;

    public VideoSizeListener(VideoPlatformView owner) {
        this.owner = owner;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        owner.videoWidth = width;
        owner.videoHeight = height;
        owner.applyVideoTransform();
    }
}
