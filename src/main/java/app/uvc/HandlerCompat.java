/*
 * Asynchronous main-looper handler of API 28 and later.
 */
package app.uvc;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    private HandlerCompat() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
