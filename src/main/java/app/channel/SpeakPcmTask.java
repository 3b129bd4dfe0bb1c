/*
 * Runs one announcement off the main thread: it plays an optional PCM clip, then speaks optional
 * text through TtsEngine, then posts a runnable carrying the result to TtsEngine.mainHandler. Any
 * Throwable from playback or speech is swallowed, so the post happens in every case.
 */
package app.channel;

import android.content.Context;


import bridge.MethodResult;
import kotlin.text.StringsKt;

public final class SpeakPcmTask implements Runnable {

    public final byte[] pcm;
    public final int sampleRate;
    public final int volume;
    public final String text;
    public final Context context;
    public final int repeat;
    public final float rate;
    public final MethodResult result;

    public SpeakPcmTask(byte[] pcm, int sampleRate, int volume, String text, Context context, int repeat, float rate, MethodResult result) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.volume = volume;
        this.text = text;
        this.context = context;
        this.repeat = repeat;
        this.rate = rate;
        this.result = result;
    }

    @Override
    public void run() {
        byte[] pcm = this.pcm;
        int sampleRate = this.sampleRate;
        int volume = this.volume;
        String text = this.text;
        Context context = this.context;
        int repeat = this.repeat;
        float rate = this.rate;
        try {
            // Arrays of four bytes or fewer are skipped, while six bytes still play as three
            // 16-bit samples.
            if (pcm.length > 4) {
                TtsEngine.playPcm(pcm, sampleRate);
            }
            // playPcm blocks until the clip ends, so speech starts only after it. If playback
            // throws, speech is skipped.
            if (!StringsKt.isBlank(text)) {
                context.getClass();
                TtsEngine.speakAndWait(context, text, repeat, volume, rate);
            }
        } catch (Throwable unused) {
        }
        TtsEngine.mainHandler.post(new MainThreadTask(9, this.result));
    }
}
