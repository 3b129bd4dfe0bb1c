/*
 * Runs one of several camera, secondary-display, process or text-to-speech actions, chosen by
 * taskId, so callers can post it to a Handler. Most cases read and change static state of
 * UvcCameraController, DisplayMonitor and TtsEngine, so those must be set up before the task
 * runs. Any id outside 0 to 12 reaches the default branch and does nothing.
 */
package app.channel;

import android.content.Context;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import font.TypefaceCallback;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * 카메라/보조 디스플레이/TTS 관련 작업 중 하나를 번호로 골라 실행하는 Runnable.
 */
public final class DeviceTask implements Runnable {
    /**
     * Fixed at construction and used only to pick the branch in run().
     */
    public final int taskId;

    /**
     * This constructor ignores its callback and sets id 13, which reaches the default branch, so
     * run() does nothing.
     */
    public DeviceTask(TypefaceCallback callback) {
        taskId = 13;
    }

    private void reset() {
    }

    @Override
    public void run() {
        switch (taskId) {
            // Example of the 30000 ms window: an open request at t=0 and the task running at
            // t=31000 gives 31000 ≥ 30000, so the state goes back to none. At t=20000 the state is
            // left alone.
            case 0:
                // 열기 요청 후 30초가 지나면 상태를 되돌린다
                if (System.currentTimeMillis() - UvcCameraController.openRequestedAt >= 30000L) {
                    UvcCameraController.setState("none", "");
                }
                return;
            case 1:
                if (UvcCameraController.camera != null) {
                    UvcCameraController.checkPreview();
                    // 15초 뒤 다시 점검하도록 예약
                    if (UvcCameraController.previewSink != null || UvcCameraController.frameSink != null) {
                        // The check is rescheduled only while a preview or frame sink exists.
                        // Posting with watchdogToken lets the handler drop pending checks by that
                        // token.
                        UvcCameraController.handler.postAtTime(UvcCameraController.watchdog,
                                UvcCameraController.watchdogToken, SystemClock.uptimeMillis() + 15000L);
                    }
                }
                return;
            case 2:
                if (Intrinsics.areEqual(UvcCameraController.state, "perm")) {
                    Context context = UvcCameraController.appContext;
                    // A missing context counts as not granted (-1). Any result other than 0
                    // (granted) schedules a retry after 60000 ms with a user message.
                    if ((context != null ? context.checkSelfPermission("android.permission.CAMERA") : -1) != 0) {
                        UvcCameraController.retryLater(60000L,
                                "\uce74\uba54\ub77c \uc0ac\uc6a9 \uad8c\ud55c\uc744 \ud5c8\uc6a9\ud574 \uc8fc\uc138\uc694 \u2014 \ud5c8\uc6a9\ud558\uba74 \ubc14\ub85c \ucf1c\uc9d1\ub2c8\ub2e4");
                    }
                }
                return;
            case 3:
                // Acts only when no camera is open. In "perm" state it retries after 60 s; in
                // "opening" state it falls back to "none" without a message.
                if (UvcCameraController.camera == null) {
                    if (Intrinsics.areEqual(UvcCameraController.state, "perm")) {
                        UvcCameraController.retryLater(60000L, "USB \uce74\uba54\ub77c \uc0ac\uc6a9\uc744 \ud5c8\uc6a9\ud574 \uc8fc\uc138\uc694");
                    } else if (Intrinsics.areEqual(UvcCameraController.state, "opening")) {
                        UvcCameraController.state = "none";
                    }
                }
                return;
            case 4:
                UvcCameraController.checkPreview();
                return;
            case 5:
                if (UvcCameraController.camera != null) {
                    UvcCameraController.refreshPreview();
                }
                return;
            case 6:
                UvcCameraController.setState("none", "");
                return;
            case 7:
                UvcCameraController.openCamera();
                return;
            case 8:
                UvcCameraController.setState("none", "");
                return;
            case 9:
                UvcCameraController.setState("none", "");
                return;
            case 10:
                DisplayMonitor.showOnPresentation();
                return;
            case 11:
                // Ends the whole app process at once, so nothing queued after this task runs.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 12:
                // 대기 중인 발화가 없으면 TTS 를 멈춘다
                try {
                    // Any throwable while checking or stopping is swallowed, so the posting
                    // handler keeps running.
                    HashMap utterances = TtsEngine.pendingLatches;
                    boolean empty;
                    // Emptiness is read while holding the map's monitor. stop() is called only
                    // after that lock is released.
                    synchronized (utterances) {
                        empty = utterances.isEmpty();
                    }
                    if (empty && TtsEngine.ready) {
                        TextToSpeech tts = TtsEngine.engine;
                        if (tts != null) {
                            tts.stop();
                        }
                    }
                } catch (Throwable ignored) {
                }
                return;
            default:
                return;
        }
    }

    public DeviceTask(int taskId) {
        this.taskId = taskId;
    }
}
