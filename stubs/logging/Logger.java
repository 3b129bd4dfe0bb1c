/*
 * Stand-in for the Flutter engine's log: writes to the Android log.
 */
package logging;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        Log.w("Flutter", message);
    }
}
