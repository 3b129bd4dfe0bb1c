/*
 * Completes TtsEngine's lazy initialization. Under TtsEngine.lock it either sets Korean, attaches
 * the progress listener and marks the engine ready, or clears the engine on failure. It then
 * counts down the latch that ensureEngine waits on.
 */
package app.channel;

import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final CountDownLatch latch;

    public TtsInitListener(CountDownLatch countDownLatch) {
        this.latch = countDownLatch;
    }

    @Override
    public void onInit(int status) {
        CountDownLatch countDownLatch = this.latch;
        Object obj = TtsEngine.lock;
        synchronized (obj) {
            // Status 0 is TextToSpeech.SUCCESS. A failure to set the language is ignored, and the
            // engine still becomes ready.
            if (status == 0) {
                try {
                    TextToSpeech textToSpeech = TtsEngine.engine;
                    if (textToSpeech != null) {
                        textToSpeech.setLanguage(Locale.KOREAN);
                    }
                } catch (Throwable unused) {
                }
                TextToSpeech textToSpeech2 = TtsEngine.engine;
                if (textToSpeech2 != null) {
                    textToSpeech2.setOnUtteranceProgressListener(new TtsProgressListener());
                }
                TtsEngine.ready = true;
            } else {
                // On failure ready is not set, so ensureEngine returns null.
                TtsEngine.engine = null;
            }
        }
        // The latch is counted down in both branches, outside the lock, so the waiting thread
        // wakes and reads the outcome.
        countDownLatch.countDown();
    }
}
