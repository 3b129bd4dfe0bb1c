/*
 * Creates an off-screen OpenGL ES 2 context on a 1x1 pbuffer, generates an external texture in it
 * and wraps that texture in a SurfaceTexture for a frame producer. initialize calls release first,
 * so calling it again rebuilds everything. release undoes the steps in reverse and leaves the
 * fields at null, 0 and the EGL14 NO_* values, so a repeated release skips the teardown. Its GL
 * calls act on whatever context is current on the calling thread.
 */
package app.channel;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;

import kotlin.jvm.internal.Intrinsics;

/**
 * 오프스크린(pbuffer) EGL 컨텍스트와 외부 텍스처에 연결된 SurfaceTexture 를 만들고 해제한다.
 */
public final class EglTextureRenderer {
    /**
     * Null before the first initialize or release; release leaves EGL14.EGL_NO_DISPLAY.
     */
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public SurfaceTexture surfaceTexture;
    /**
     * 0 means no texture; release deletes only a non-zero id.
     */
    public int textureId;

    /**
     * 기존 자원을 해제한 뒤 EGL 컨텍스트와 SurfaceTexture 를 새로 만든다.
     *
     * @param width         SurfaceTexture 의 기본 버퍼 너비
     * @param height        SurfaceTexture 의 기본 버퍼 높이
     * @param handler       프레임 도착 콜백을 받을 핸들러
     * @return 새로 만든 SurfaceTexture
     */
    public SurfaceTexture initialize(int width, int height, android.os.Handler handler) {
        release();
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The array receives the major version at index 0 and the minor version at index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttrs = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE
        };
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one matching config is requested, and index 0 is used for both the context and the
        // surface.
        EGL14.eglChooseConfig(eglDisplay, configAttrs, 0, configs, 0, configs.length, numConfigs, 0);
        int[] ctxAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
        // The 1x1 pbuffer only gives the context a surface to be current on. Frames reach the
        // texture through the SurfaceTexture, not through this surface.
        int[] surfaceAttrs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttrs, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        int[] tex = new int[1];
        android.opengl.GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        // SurfaceTexture output has to be sampled through the GL_TEXTURE_EXTERNAL_OES target, not
        // GL_TEXTURE_2D.
        android.opengl.GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        surfaceTexture = new SurfaceTexture(textureId);
        // Sets the buffer size producers get by default, independent of the 1x1 pbuffer.
        surfaceTexture.setDefaultBufferSize(width, height);
        // Each initialize attaches a fresh TextureUpdater, so frames are latched on the given
        // handler's thread.
        surfaceTexture.setOnFrameAvailableListener(new TextureUpdater(), handler);
        return surfaceTexture;
    }

    public void release() {
        try {
            // The listener is removed first so that no frame callback reaches a SurfaceTexture
            // being released.
            if (surfaceTexture != null) surfaceTexture.setOnFrameAvailableListener(null);
        } catch (Throwable ignored) {
        }
        try {
            if (surfaceTexture != null) surfaceTexture.release();
        } catch (Throwable ignored) {
        }
        surfaceTexture = null;
        try {
            if (textureId != 0) android.opengl.GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        } catch (Throwable ignored) {
        }
        textureId = 0;
        // EGL objects are torn down only when a display is held. The context is unbound before the
        // surface and context are destroyed, and the display is terminated last.
        if (!Intrinsics.areEqual(eglDisplay, EGL14.EGL_NO_DISPLAY)) {
            try {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (!Intrinsics.areEqual(eglSurface, EGL14.EGL_NO_SURFACE))
                    EGL14.eglDestroySurface(eglDisplay, eglSurface);
                if (!Intrinsics.areEqual(eglContext, EGL14.EGL_NO_CONTEXT))
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(eglDisplay);
            } catch (Throwable ignored) {
            }
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
