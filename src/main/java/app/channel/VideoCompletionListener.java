/*
 * The owner's loop flag also set looping on the player, so for looping views this listener stays
 * silent.
 */
package app.channel;

import android.media.MediaPlayer;

/** 비디오 재생이 한 번 끝남 — 반복이 아닐 경우에만 종료 신호 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoPlatformView owner;

    public VideoCompletionListener(VideoPlatformView owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!owner.loop) owner.sendEvent("ended", null);
    }
}
