/*
 * After preparation, copies the player's video size to the owner, applies the crop and starts
 * playback. It then posts a "started" event with the duration in milliseconds.
 */
package app.channel;

import android.media.MediaPlayer;

/** 재생 준비 완료 — 크기를 반영해 변환 행렬을 적용하고 재생을 시작한다 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoPlatformView owner;

    public VideoPreparedListener(VideoPlatformView owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        owner.videoWidth = mediaPlayer.getVideoWidth();
        owner.videoHeight = mediaPlayer.getVideoHeight();
        owner.applyVideoTransform();
        mediaPlayer.start();
        owner.sendEvent("started", mediaPlayer.getDuration());
    }
}
