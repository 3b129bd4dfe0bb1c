/*
 * Reports player errors as one "error" event joining the two codes. For example, what 1 and extra
 * -1004 give "1/-1004".
 */
package app.channel;

import android.media.MediaPlayer;

/** 오류 — "what/extra" 를 담은 error 이벤트 방출 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlatformView owner;

    public VideoErrorListener(VideoPlatformView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        owner.sendEvent("error", what + "/" + extra);
        return true; // 오류 처리됨, onCompletion 은 호출되지 않는다
    }
}
