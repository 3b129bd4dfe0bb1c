/*
 * Runs a staged startup chain in which each phase starts the next. Phase 0 posts phase 1 to the
 * main looper after a delay. Phase 1 hands phase 2 to a new single-thread pool, and phase 2 calls
 * SdkSignatures.install with a DirectExecutor. Any other phase prepares the camera controller's
 * shared static state and opens the camera when the conditions allow it. Failures in that branch
 * are recorded in the controller's state and error fields instead of being thrown.
 */
package app.uvc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.channel.UvcCameraController;
import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CameraInitTask implements Runnable {
    public final int phase;
    public final Context context;

    public CameraInitTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.phase = 0;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.phase) {
            case 0:
                // Schedule the next phase on the main looper after a randomized delay
                Context context = this.context;
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerCompat.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the delay falls between 5000 and 5999 ms.
                handler.postDelayed(new CameraInitTask(context, 1), new Random().nextInt(1000) + 5000);
                return;
            case 1:
                // Move the work to a single background thread
                Context workerContext = this.context;
                // Core size 0 and maximum size 1 with an unbounded queue give at most one worker
                // thread. A keep-alive of 0 lets that thread end once the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new CameraInitTask(workerContext, 2));
                return;
            case 2:
                SdkSignatures.install(this.context, new DirectExecutor(), SdkSignatures.defaultCallback, false);
                return;
            default:
                Context initContext = this.context;
                try {
                    UvcCameraController.instance.ensureMonitor(initContext);
                    if (UvcCameraController.permissionPending) {
                        Context controllerContext = UvcCameraController.appContext;
                        // A missing app context counts as denied (-1). A result of 0 means
                        // PERMISSION_GRANTED, which clears the pending flag, resets state to none
                        // and empties the error.
                        if ((controllerContext != null ? controllerContext.checkSelfPermission("android.permission.CAMERA") : PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED) {
                            UvcCameraController.permissionPending = false;
                            UvcCameraController.state = "none";
                            UvcCameraController.error = "";
                        }
                    }
                    // A recent failure blocks reopening until the retry delay has passed
                    boolean waitingForRetry = Intrinsics.areEqual(UvcCameraController.state, "fail") ? System.currentTimeMillis() - UvcCameraController.failTime < UvcCameraController.retryDelay : false;
                    // The camera opens only when none is held and the state is neither opening nor
                    // perm. For example, a failure 2000 ms ago with a retryDelay of 5000 still
                    // blocks reopening.
                    if (UvcCameraController.camera == null && !Intrinsics.areEqual(UvcCameraController.state, "opening") && !Intrinsics.areEqual(UvcCameraController.state, "perm") && !waitingForRetry) {
                        UvcCameraController.openCamera();
                        return;
                    }
                    return;
                } catch (Throwable failure) {
                    // Any throwable, including one from ensureMonitor, leaves the state as fail.
                    // When getMessage is null, the error text uses the throwable's own string
                    // form.
                    UvcCameraController.state = "fail";
                    Object message = failure.getMessage();
                    if (message == null) {
                        message = failure;
                    }
                    UvcCameraController.error = "카메라 준비 실패: " + String.valueOf(message);
                    Log.w("BreadUvc", "want", failure);
                    return;
                }
        }
    }

    public CameraInitTask(Context context, int phase) {
        this.phase = phase;
        this.context = context;
    }
}
