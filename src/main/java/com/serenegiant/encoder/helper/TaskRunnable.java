/*
 * Executes one job chosen by taskType, using target and arg whose types depend on that code:
 * passing a Uri to an encoder helper, reading or starting the pos_android_host Python module,
 * replying through a MethodResult, creating a shared TextToSpeech engine, or applying a Typeface.
 * run casts target and arg without checks, so pairing a code with the wrong types throws a
 * ClassCastException.
 */
package com.serenegiant.encoder.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import bridge.MethodResult;

import font.TypefaceCallback;

import app.channel.AuthConfig;
import app.channel.ReplyRunnable;
import app.channel.TtsInitListener;
import app.channel.TtsEngine;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kr.pelnolia.might_pos.PosHostService;

public final class TaskRunnable implements Runnable {
	public final int taskType;
	public final Object target;
	public final Object arg;

	public TaskRunnable(final int taskType, final Object target, final Object arg) {
		super();
		this.taskType = taskType;
		this.target = target;
		this.arg = arg;
	}

	@Override
	public final void run() {
		switch (taskType) {
			case 0: MediaSurfaceEncoderHelper.a((MediaSurfaceEncoderHelper) target, (Uri) arg); break;
			case 1: MediaVideoBufferEncoderHelper.a((MediaVideoBufferEncoderHelper) target, (Uri) arg); break;
			case 2: {
                    // pos_android_hostのstatusを取得してHandler経由で返す
                    Handler mainHandler = (Handler) target;
                    MethodResult result = (MethodResult) arg;
                    String s;
                    // Reports an idle state without starting Python, so a status query never
                    // starts the interpreter; any failure, including one in the Python call,
                    // becomes an error JSON instead of escaping.
                    try {
                        if (!Python.isStarted()) {
                            s = "{\"state\":\"idle\"}";
                        } else {
                            s = Python.getInstance()
                                    .getModule("pos_android_host").callAttr("status").toString();
                        }
                    } catch (Throwable ex) {
                        // For example an IllegalStateException yields
                        // {"state":"error","error":"IllegalStateException"}.
                        s = "{\"state\":\"error\",\"error\":\"" + ex.getClass().getSimpleName() + "\"}";
                    }
                    final String json = s;
                    // The reply is posted to the handler so the MethodResult is answered on that
                    // handler's thread, not on the thread running this task.
                    mainHandler.post(new ReplyRunnable(result, json, 2));
			    	break;
			    }
            case 3: {
                    // 結果を返信
                    ((MethodResult) target).success(arg);
                    break;
                }
            case 4: {
                    ((MethodResult) target).success((byte[]) arg);
                    break;
                }
            case 5: {
                    // Mapの結果を返す
                    ((MethodResult) target).success((Map) arg);
                    break;
                }
            case 6: {
                    // 必要ならPythonを起動し、pos_android_hostのstartを呼ぶ
                    PosHostService svc = (PosHostService) target;
                    AuthConfig authConfig = (AuthConfig) arg;
                    try {
                        // The interpreter is started at most once per process using the service's
                        // application context; later runs reuse it.
                        if (!Python.isStarted()) {
                            Python.start(new AndroidPlatform(
                                    svc.getApplicationContext()));
                        }
                        String dataDir = svc.getFilesDir().getAbsolutePath();
                        // A null authConfig sends empty strings for store code, API key and server
                        // URL, while the service's files directory is always passed as the data
                        // directory.
                        Object r = Python.getInstance()
                                .getModule("pos_android_host").callAttr("start",
                                        dataDir,
                                        authConfig != null ? authConfig.storeCode : "",
                                        authConfig != null ? authConfig.apiKey : "",
                                        authConfig != null ? authConfig.serverUrl : ""
                                );
                        Log.i("POS_HOST", "host start: " + r);
                    } catch (Throwable t) {
                        Log.e("POS_HOST", "host start failed", t);
                    }
                    break;
                }
            case 7: {
                    // TTSエンジンが未生成なら生成し、生成済みならラッチを解放する
                    Context appContext = (Context) target;
                    CountDownLatch readyLatch = (CountDownLatch) arg;
                    // Holding the lock makes the check and the creation one step, so concurrent
                    // runs create at most one engine; the creating run hands its latch to the init
                    // listener, while later runs release theirs at once.
                    synchronized (TtsEngine.lock) {
                        if (TtsEngine.engine == null) {
                            TtsEngine.engine = new TextToSpeech(appContext, new TtsInitListener(readyLatch));
                        } else {
                            readyLatch.countDown();
                        }
                    }
                    break;
                }
			// Every taskType outside 0 to 7 lands here.
			default:
			    ((TypefaceCallback) target).applyTypeface((Typeface) arg);
				break;
		}
	}
}
