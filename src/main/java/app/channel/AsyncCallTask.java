/*
 * Runs UvcCameraController.handleTune on whatever thread calls run, with the activity's
 * application context, and hands the resulting map to the main Handler. Success and failure
 * converge on one post, which wraps the MethodResult and the map in a TaskRunnable of kind 5.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;

import com.serenegiant.encoder.helper.TaskRunnable;

import java.util.Map;

import bridge.MethodResult;
import kotlin.collections.MapsKt;
import kr.pelnolia.might_pos.MainActivity;
import kotlin.Pair;

// 메서드 호출을 백그라운드에서 처리하고, 결과 맵을 메인 Handler 로 전달한다.
// 오류가 나면 ok=false 와 error 메시지를 담은 맵을 대신 전달한다.
public final class AsyncCallTask implements Runnable {
    public final MainActivity activity;
    public final String method;
    public final Object args;
    public final Handler mainHandler;
    public final MethodResult result;

    /**
     * The arguments arrive typed as Map but are stored in an Object field, and run casts them back
     * to Map before the call.
     */
    public AsyncCallTask(MainActivity activity, String method, Map args,
                 Handler mainHandler, MethodResult result) {
        this.activity = activity;
        this.method = method;
        this.args = args;
        this.mainHandler = mainHandler;
        this.result = result;
    }

    @Override
    public final void run() {
        String method = this.method;
        Object args = this.args;
        Handler h = this.mainHandler;
        MethodResult r = this.result;
        Map value;
        try {
            // The application context is passed instead of the activity, so the tuning call does
            // not keep the activity itself.
            Context ctx = activity.getApplicationContext();
            value = UvcCameraController.handleTune(ctx, method, (Map) args);
        } catch (Throwable t) {
            // String.valueOf turns a Throwable with no message into the four-character text "null"
            // rather than a null entry in the map.
            value = MapsKt.mapOf(new Pair[] {
                    new Pair("ok", Boolean.FALSE),
                    new Pair("error", String.valueOf(t.getMessage()))});
        }
        // 결과는 메인 스레드 Handler 로 전달
        h.post(new TaskRunnable(5, r, value));
    }
}
