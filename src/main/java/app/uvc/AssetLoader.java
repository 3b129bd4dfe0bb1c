/*
 * Holds the state for loading an asset file, and at construction picks a signature byte array that
 * matches the running Android API level. Results reach the LoadCallback through dispatch, which
 * wraps them in a CallbackTask and runs it on the supplied executor, so that executor decides
 * which thread onResult runs on. openFileStream opens an asset through its file descriptor and
 * tells the callback when the asset is stored compressed.
 */
package app.uvc;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public CacheEntry[] entries;
    public final Executor executor;
    public final LoadCallback callback;
    public final String path;
    public final File file;
    public byte[] buffer;
    public final byte[] signature;
    public boolean loaded;

    public AssetLoader(AssetManager assetManager, Executor executor, LoadCallback loadCallback, String path, File file) {
        this.loaded = false;
        this.executor = executor;
        this.callback = loadCallback;
        this.path = path;
        this.file = file;
        byte[] selected = null;
        int i = Build.VERSION.SDK_INT;
        // Pick the signature matching the running platform version; null when unsupported
        if (i <= 34) {
            // Levels 31 to 34 share one array and 28 to 30 share another. For example, SDK 30
            // selects forApi28 and 25 selects forApi24. Any level above 34, below 24, or not
            // listed leaves selected null.
            switch (i) {
                case 31:
                case 32:
                case 33:
                case 34:
                    selected = SdkSignatures.forApi31;
                    break;
                case 30:
                case 29:
                case 28:
                    selected = SdkSignatures.forApi28;
                    break;
                case 27:
                    selected = SdkSignatures.forApi27;
                    break;
                case 26:
                    selected = SdkSignatures.forApi26;
                    break;
                case 24:
                case 25:
                    selected = SdkSignatures.forApi24;
                    break;
            }
        }
        this.signature = selected;
    }

    public final FileInputStream openFileStream(AssetManager assetManager, String name) throws IOException {
        try {
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // openFd cannot give a descriptor for a compressed asset, and it throws
            // FileNotFoundException instead. The callback is told only when the message mentions
            // this, and null is returned in both cases.
            if (message != null && message.contains("compressed")) {
                this.callback.onCompressedAsset();
                return null;
            }
            return null;
        }
    }

    public final void dispatch(int position, Serializable serializable) {
        CallbackTask callbackTask = new CallbackTask(this, position, serializable);
        Executor executor = this.executor;
        executor.execute(callbackTask);
    }
}
