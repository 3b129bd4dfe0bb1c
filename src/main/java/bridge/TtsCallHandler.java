/*
 * Handler of the TTS channel. speak hands the text to TtsEngine.executor and answers null at once,
 * blank text included; speakPcm plays an optional 16-bit mono PCM clip, then speaks optional text, on
 * TtsEngine.playbackExecutor and replies when done. Other methods are not implemented.
 */
package bridge;

import android.content.Context;

import app.channel.SpeakPcmTask;
import app.channel.SpeakTextTask;
import app.channel.TtsEngine;
import call.MethodCall;
import handler.CallHandler;

public final class TtsCallHandler implements CallHandler {
    public final Context context;

    public TtsCallHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        String text = call.argument("text");
        if (text == null) text = "";
        Number rate = call.argument("rate");
        Number volume = call.argument("volume");
        float speechRate = rate != null ? rate.floatValue() : 1.0f;
        int speechVolume = volume != null ? volume.intValue() : 100;
        switch (call.method) {
            case "speak":
                TtsEngine.executor.execute(new SpeakTextTask(context, text, speechRate, speechVolume));
                result.success(null);
                return;
            case "speakPcm":
                byte[] pcm = call.argument("pcm");
                Number sampleRate = call.argument("sampleRate");
                Number repeat = call.argument("repeat");
                TtsEngine.playbackExecutor.execute(new SpeakPcmTask(pcm != null ? pcm : new byte[0],
                        sampleRate != null ? sampleRate.intValue() : 16000, speechVolume, text, context,
                        repeat != null ? repeat.intValue() : 1, speechRate, result));
                return;
            default:
                result.notImplemented();
        }
    }
}
