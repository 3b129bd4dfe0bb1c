/*
 * Speaks text once, without waiting for it to finish and without replying to any caller. It takes
 * the shared engine from TtsEngine.ensureEngine, which can block for up to 8 seconds. It does
 * nothing when that returns null or the text is blank, and it ignores any Throwable.
 */
package app.channel;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import kotlin.text.StringsKt;

import java.util.HashMap;

public final class SpeakTextTask implements Runnable {

    public final Context context;
    public final String text;
    public final float rate;
    public final int volume;

    public SpeakTextTask(Context context, String text, float rate, int volume) {
        this.context = context;
        this.text = text;
        this.rate = rate;
        this.volume = volume;
    }

    @Override
    public void run() {
        Context context = this.context;
        String text = this.text;
        float rate = this.rate;
        int volume = this.volume;
        try {
            TextToSpeech ensureEngine = TtsEngine.ensureEngine(context);
            if (ensureEngine != null && !StringsKt.isBlank(text)) {
                HashMap pending = TtsEngine.pendingLatches;
                boolean busy = false;
                synchronized (pending) {
                    // A non-empty pendingLatches means a speakAndWait announcement is still
                    // pending.
                    if (!pending.isEmpty()) {
                        busy = true;
                    }
                }
                // The speech rate is set on the shared engine, so it also applies to later
                // utterances that don't set their own.
                ensureEngine.setSpeechRate(rate);
                // The kiosk- utterance id never has a latch, so onUtteranceDone ignores its
                // completion.
                Bundle bundle = new Bundle();
                // volume is a percentage, so 80 becomes 0.8.
                bundle.putFloat("volume", ((float) volume) / 100.0f);
                // Queue behind a running announcement, otherwise replace what is playing
                ensureEngine.speak(text, busy ? 1 : 0, bundle, "kiosk-" + System.nanoTime());
            }
        } catch (Throwable unused) {
        }
    }
}
