/*
 * Passes every finished or failed utterance to TtsEngine.onUtteranceDone, which releases a
 * speakAndWait waiting on that id; start events are ignored.
 */
package app.channel;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    @Override
    public void onError(String utteranceId) {
        TtsEngine.onUtteranceDone(utteranceId);
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        TtsEngine.onUtteranceDone(utteranceId);
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        TtsEngine.onUtteranceDone(utteranceId);
    }
}
