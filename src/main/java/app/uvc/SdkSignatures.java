/*
 * ART profile version bytes by platform level, and the install step of the start-up chain. This
 * app ships no baseline profile, so install reports that to the callback on the executor.
 */
package app.uvc;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;

public final class SdkSignatures {
    public static final byte[] forApi31 = {'0', '1', '5', 0};
    public static final byte[] forApi28 = {'0', '1', '0', 0};
    public static final byte[] forApi27 = {'0', '0', '9', 0};
    public static final byte[] forApi26 = {'0', '0', '5', 0};
    public static final byte[] forApi24 = {'0', '0', '1', 0};
    public static final int RESULT_NO_PROFILE = 6;
    public static final LoadCallback defaultCallback = new LoadCallback() {
        @Override
        public void onCompressedAsset() {
        }

        @Override
        public void onResult(int position, Object value) {
            Log.d("ProfileInstaller", "result " + position);
        }
    };

    private SdkSignatures() {
    }

    public static void install(Context context, Executor executor, LoadCallback callback, boolean force) {
        executor.execute(() -> callback.onResult(RESULT_NO_PROFILE, null));
    }
}
