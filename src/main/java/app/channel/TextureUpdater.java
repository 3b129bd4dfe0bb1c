/*
 * Latches each arriving frame into the bound texture by calling updateTexImage on the listener's
 * handler thread. Failures are dropped so later frames still arrive.
 */
package app.channel;

import android.graphics.SurfaceTexture;

/**
 * 새 프레임이 도착할 때마다 updateTexImage() 로 텍스처를 갱신한다.
 */
public final class TextureUpdater implements android.graphics.SurfaceTexture.OnFrameAvailableListener {
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            surfaceTexture.updateTexImage();
        } catch (Throwable th) {
            // 무시
        }
    }
}
