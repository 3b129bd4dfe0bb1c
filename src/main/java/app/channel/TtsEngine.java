/*
 * Holds one process-wide TextToSpeech engine and the bookkeeping around it. ensureEngine creates
 * the engine lazily by posting work to the main thread and waiting on a latch that TtsInitListener
 * releases. speakAndWait blocks its caller on a latch stored in pendingLatches under its utterance
 * id, and TtsProgressListener clears it through onUtteranceDone. engine and ready are guarded by
 * lock, and pendingLatches by its own monitor. playPcm plays raw audio separately, and
 * registerChannel connects the TTS method channel.
 */
package app.channel;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import embedding.ActivityBinding;
import bridge.MethodChannel;
import bridge.TtsCallHandler;
import engine.PluginBinding;

import com.serenegiant.encoder.helper.TaskRunnable;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class TtsEngine {

    /**
     * Written under lock by TtsInitListener and read under lock by ensureEngine.
     */
    public static TextToSpeech engine;
    public static volatile boolean ready;
    public static final Object lock = new Object();

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps utterance id to latch for callers of speakAndWait. A non-empty map also tells
     * SpeakTextTask to queue rather than replace.
     */
    public static final HashMap<String, CountDownLatch> pendingLatches = new HashMap<>();
    public static final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Removing the entry makes repeated callbacks for the same id harmless. Ids with no entry,
     * such as gap ids or earlier-repeat ids, are ignored.
     */
    public static final void onUtteranceDone(String id) {
        CountDownLatch countDownLatch;
        if (id != null) {
            HashMap hashMap = pendingLatches;
            synchronized (hashMap) {
                countDownLatch = (CountDownLatch) hashMap.remove(id);
            }
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Returns at once when ready. Otherwise it posts TaskRunnable 7 to the main handler and waits at most 8
     * seconds, returning null if init failed or hasn't finished by then. Each caller that finds
     * the engine not ready posts its own runnable.
     */
    public static TextToSpeech ensureEngine(Context context) throws InterruptedException {
        synchronized (lock) {
            if (ready) {
                return engine;
            }
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        mainHandler.post(new TaskRunnable(7, context, countDownLatch));
        countDownLatch.await(8, TimeUnit.SECONDS);
        synchronized (lock) {
            if (ready) {
                return engine;
            }
            return null;
        }
    }

    // Plays 16-bit mono PCM and blocks until it has finished
    public static void playPcm(byte[] pcm, int sampleRate) throws InterruptedException {
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(4).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(sampleRate).setChannelMask(4).build()).setTransferMode(0).setBufferSizeInBytes(pcm.length).build();
        try {
            track.write(pcm, 0, pcm.length);
            track.setVolume(1.0f);
            track.play();
            // Sleeps for the clip length plus 80 ms. For example, 32000 bytes at 16000 Hz is 16000
            // samples, or 1000 ms, so the sleep is 1080 ms.
            Thread.sleep(pcm.length / 2L * 1000L / sampleRate + 80L);
        } finally {
            try {
                // Errors from stop are ignored so that release always runs.
                track.stop();
            } catch (Throwable unused) {
            }
            track.release();
        }
    }

    public static void registerChannel(PluginBinding pluginBinding, ActivityBinding activityBinding) {
        pluginBinding.getClass();
        Context applicationContext = activityBinding.getApplicationContext();
        // The call handler is built with the application context, not the activity.
        new MethodChannel(pluginBinding.dartExecutor.binaryMessenger, "kr.pelnolia.might_pos/tts").setMethodCallHandler(new TtsCallHandler(applicationContext));
    }

    public static void speakAndWait(Context context, String text, int repeat, int volume, float rate) throws InterruptedException {
        TextToSpeech ensureEngine = ensureEngine(context);
        if (ensureEngine != null) {
            String id = "did-" + System.nanoTime();
            CountDownLatch countDownLatch = new CountDownLatch(1);
            HashMap hashMap = pendingLatches;
            // The latch is registered before speaking, so a fast completion callback can't miss
            // it.
            synchronized (hashMap) {
                hashMap.put(id, countDownLatch);
            }
            ensureEngine.setSpeechRate(rate);
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", ((float) volume) / 100.0f);
            // Only the last repetition carries the id that releases the latch
            int index = 0;
            while (index < repeat) {
                // With repeat 3 the ids are did-N-0, did-N-gap-0, did-N-1, did-N-gap-1 and did-N.
                // All are queued after anything already playing, with 350 ms silences between
                // them.
                ensureEngine.speak(text, TextToSpeech.QUEUE_ADD, bundle, index == repeat - 1 ? id : id + "-" + index);
                if (index < repeat - 1) {
                    ensureEngine.playSilentUtterance(350, TextToSpeech.QUEUE_ADD, id + "-gap-" + index);
                }
                index++;
            }
            Log.i("DID_TTS", "start " + text);
            // The timeout grows with text length and repeats and shrinks with rate. For example,
            // 10 characters, repeat 2 and rate 1.0 give (2600 + 1500) * 2 + 4000 = 12200 ms. With
            // repeat 0 nothing is spoken, and the wait lasts the bare 4000 ms.
            boolean await = countDownLatch.await((long) ((text.length() * 260L + 1500L) * repeat / rate) + 4000L, TimeUnit.MILLISECONDS);
            if (!await) {
                HashMap hashMap2 = pendingLatches;
                synchronized (hashMap2) {
                    // On timeout the latch is dropped, so a late callback for this id is ignored.
                    hashMap2.remove(id);
                }
            }
            Log.i("DID_TTS", (await ? "done " : "timeout ") + text);
        }
    }
}
