/*
 * Keeps one customer-facing activity on the first powered-on presentation display. A new display
 * schedules showOnPresentation 800 ms later on the main looper through DeviceTask(10). A removed
 * display finishes the activity when it was on that display or ended up on the default one.
 * Nothing is shown until appContext is set and ready is true. storeCode and posNo are passed as
 * extras and also decide whether a running activity can stay.
 */
package app.channel;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import kr.pelnolia.might_pos.CustomerDisplayActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * 보조 디스플레이(PRESENTATION 카테고리) 감지 + CustomerDisplayActivity 자동 런치.
 */
public final class DisplayMonitor implements android.hardware.display.DisplayManager.DisplayListener {
    /**
     * Used to query displays and start the activity; while it is null, showOnPresentation returns
     * false.
     */
    public static Context appContext;
    /**
     * Gate for showing; while false, showOnPresentation returns false even when a display exists.
     */
    public static boolean ready = false;

    /** CustomerDisplayActivity 에 "server" extra 로 넘기는 값 */
    public static String storeCode = "";
    /** CustomerDisplayActivity 에 "posNo" extra 로 넘기는 값 */
    public static String posNo = "";

    /**
     * Shared listener object to register with DisplayManager.
     */
    public static final DisplayMonitor instance = new DisplayMonitor();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 외부 디스플레이에 CustomerDisplayActivity 1개 표시 시도 — 같은 디스플레이에 같은 server/posNo 로
     * 이미 떠 있으면 그대로 두고, 아니면 기존 것을 닫고 새로 띄운다.
     * @return 표시 시도 결과 (true = 시도 시작/이미 표시, false = 디스플레이 없음 또는 시작 실패)
     */
    public static boolean showOnPresentation() {
        Context ctx = appContext;
        // Returns false before any display lookup when not set up.
        if (ctx == null || !ready) return false;
        Display d = findPresentationDisplay(ctx);
        if (d == null) return false;
        Activity a = CustomerDisplayActivity.instance;
        if (a != null) {
            Display ad = a.getDisplay();
            // The running activity is kept only when its display id and both extras match. A
            // change to storeCode or posNo replaces it even on the same display.
            if (ad != null && ad.getDisplayId() == d.getDisplayId()
                    && Intrinsics.areEqual(a.getIntent().getStringExtra("server"), storeCode)
                    && Intrinsics.areEqual(a.getIntent().getStringExtra("posNo"), posNo)) {
                return true;
            }
            // The old activity is finished before the replacement is started, so at most one is
            // requested at a time.
            a.finish();
        }
        try {
            Intent in = new Intent(ctx, CustomerDisplayActivity.class)
                    .putExtra("server", storeCode)
                    .putExtra("posNo", posNo)
                    // 외부 디스플레이는 별도 task 로 띄운다
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            android.app.ActivityOptions opts = android.app.ActivityOptions.makeBasic()
                    .setLaunchDisplayId(d.getDisplayId());
            ctx.startActivity(in, opts.toBundle());
            return true;
        } catch (Exception ignored) {
            // Any exception from building or launching the intent is reported as false.
            return false;
        }
    }

    /** 켜져 있는 외부 디스플레이(PRESENTATION 카테고리) 중 첫 번째, 없으면 null */
    public static Display findPresentationDisplay(Context ctx) {
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(
                android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display d : displays) {
            // 메인 디스플레이가 PRESENTATION 으로 잡히는 경우 대비 displayId=0 배제
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            // 꺼진 디스플레이는 무시
            if (d.getState() == Display.STATE_OFF) continue;
            return d;
        }
        return null;
    }

    // ─── DisplayListener ───
    @Override public void onDisplayAdded(int displayId) {
        // 등장 직후엔 시스템이 아직 Activity 배치 가능 상태 아닐 수 있음 — 짧은 지연 후
        DeviceTask task = new DeviceTask(10);
        // The delay is applied once. If showOnPresentation returns false at that point, nothing
        // here retries.
        mainHandler.postDelayed(task, 800L);
    }

    @Override public void onDisplayRemoved(int displayId) {
        CustomerDisplayActivity a = CustomerDisplayActivity.instance;
        if (a == null) {
            return;
        }
        Display ad = a.getDisplay();
        // Finishes when the activity's display is unknown, is the removed one, or is the default
        // display (id 0).
        if (ad == null || ad.getDisplayId() == displayId || ad.getDisplayId() == Display.DEFAULT_DISPLAY) {
            a.finish();
        }
    }

    /**
     * Changes such as on/off state are not handled here; findPresentationDisplay checks the state
     * only when a show is attempted.
     */
    @Override public void onDisplayChanged(int displayId) {
    }
}
