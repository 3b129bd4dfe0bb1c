/*
 * Wraps one of two deferred calls in a Runnable so it can be handed to an executor. Kind 0 passes
 * a loader result to the loader's callback, and kind 1 passes a camera helper, a frame callback
 * and a position to CameraHelper.l. The constructor that is used fixes kind, and run casts owner
 * and payload back to match it.
 */
package app.uvc;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.IFrameCallback;

public final class CallbackTask implements Runnable {
    /**
     * Chooses the branch in run. Only the constructors set it: 0 for the loader form and 1 for the
     * camera form.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int position;

    public CallbackTask(AssetLoader assetLoader, int position, Object payload) {
        this.kind = 0;
        this.owner = assetLoader;
        this.position = position;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AssetLoader assetLoader = (AssetLoader) this.owner;
                Object payload = this.payload;
                assetLoader.callback.onResult(this.position, payload);
                break;
            default:
                CameraHelper.l((CameraHelper) this.owner, (IFrameCallback) this.payload, this.position);
                break;
        }
    }

    public CallbackTask(CameraHelper cameraHelper, IFrameCallback frameCallback, int position) {
        this.kind = 1;
        this.owner = cameraHelper;
        this.payload = frameCallback;
        this.position = position;
    }
}
