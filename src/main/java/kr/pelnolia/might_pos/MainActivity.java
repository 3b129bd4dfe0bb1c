/*
 * Hosts the main Flutter UI and connects it to native code. configureFlutterEngine registers
 * method channels for host calls, several ChannelHandler modes, text-to-speech and the installer,
 * and also a video platform view. Results from external activities started with request codes
 * 9100, 9200 and 9300 arrive in onActivityResult and are passed to MethodResult callbacks held in
 * fields. A static task id and instance count let a launch in another task detect a live primary
 * instance, switch to a no-op Dart entrypoint and finish. installApk streams an APK into a
 * PackageInstaller session whose result is sent to InstallStatusReceiver.
 */
package kr.pelnolia.might_pos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import app.common.ActivityHelpers;
import app.common.InstallSessions;
import app.channel.ChannelHandler;
import app.channel.DisplayMonitor;
import app.channel.TtsEngine;
import app.channel.KioskMethodHandler;
import app.channel.MainThreadTask;
import app.channel.UvcCameraController;
import channel.VideoPlatformViewFactory;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

import bridge.MethodChannel;
import bridge.MethodResult;

import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import embedding.ActivityBinding;
import messaging.SettingsMessenger;

import engine.PluginBinding;

import support.Rules;

import kotlin.Pair;

public final class MainActivity extends ActivityBinding {
    /** taskId of the live primary MainActivity; -1 when there is none. */
    public static volatile int activeTaskId = -1;

    /** Number of live primary instances. Static so a second instance sees it. */
    public static volatile int instanceCount;

    /** true when this instance is a duplicate that should route to a Dart no-op. */
    public boolean duplicateInstance;

    public boolean relaunchOnPause;
    public long lastActionTime;
    public long installDeadline;
    /**
     * onActivityResult reads and clears each pending callback, so it is answered at most once.
     */
    public MethodResult pendingResultCallback;
    public MethodResult pendingSecondCallback;
    /**
     * Callback for the 9300 request, answered with the result code and the NVCATRETURNCODE and
     * NVCATRECVDATA extras.
     */
    public MethodResult pendingNvcatCallback;
    public final String INSTALLER_CHANNEL;
    public final int firstRequestCode;
    public final int secondRequestCode;
    public final String kisanPackage;
    public final int nvcatRequestCode;
    public final String nicePackage;

    public MainActivity() {
        INSTALLER_CHANNEL = "kr.pelnolia.might_pos/installer";
        firstRequestCode = 9100;
        secondRequestCode = 9200;
        kisanPackage = "kr.co.kisvan.andagent";
        nvcatRequestCode = 9300;
        nicePackage = "kr.co.nicevan.androidnvcat";
    }

    /** Lower-case hex SHA-256 of the file contents. */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        // Feeds the file to the digest in 64 KiB chunks, and the loop ends when read returns -1 at
        // end of file.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        Throwable primaryThrowable = null;
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable throwable) {
            primaryThrowable = throwable;
            throw throwable;
        } finally {
            CloseableKt.closeFinally(input, primaryThrowable);
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two hex digits, with 0x0A giving "0a" and -1 giving "ff", so the
            // 32-byte digest yields 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    @Override
    public final String getDartEntrypoint() {
        // Order of choice: the no-op entrypoint for a duplicate, then the launching intent's
        // dart_entrypoint extra, then the io.flutter.Entrypoint meta-data, then "main" when none of
        // these gives a value.
        if (duplicateInstance) return "posNoopMain";
        String custom = ActivityHelpers.stringExtra(this, "dart_entrypoint");
        if (custom != null) return custom;
        try {
            Bundle metaData = getMetaData();
            String fromMeta = metaData != null ? metaData.getString("io.flutter.Entrypoint") : null;
            if (fromMeta != null) return fromMeta;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "main";
    }

    @Override
    public final void configureFlutterEngine(PluginBinding flutterEngine) {
        if (!PluginState.registered) {
            ActivityHelpers.registerPlugins(flutterEngine);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        SettingsMessenger bm = flutterEngine.dartExecutor.binaryMessenger;
        new MethodChannel(bm, "kr.pelnolia.might_pos/host").setMethodCallHandler(new KioskMethodHandler(this, handler));
        // The integer given to ChannelHandler selects its mode, with 2 for vpos, 4 for kisand, 1
        // for niceand, 3 for kiosk and 0 for installer.
        new MethodChannel(bm, "kr.pelnolia.might_pos/vpos").setMethodCallHandler(new ChannelHandler(this, 2));
        new MethodChannel(bm, "kr.pelnolia.might_pos/kisand").setMethodCallHandler(new ChannelHandler(this, 4));
        new MethodChannel(bm, "kr.pelnolia.might_pos/niceand").setMethodCallHandler(new ChannelHandler(this, 1));
        new MethodChannel(bm, "kr.pelnolia.might_pos/kiosk").setMethodCallHandler(new ChannelHandler(this, 3));
        TtsEngine.registerChannel(flutterEngine, this);
        PlatformViewRegistry registry = flutterEngine.platformViews.registry;
        VideoPlatformViewFactory vpf = new VideoPlatformViewFactory(Objects.requireNonNull(bm));
        // Register the video view factory unless one is already registered under this id.
        HashMap factories = registry.factories;
        if (!factories.containsKey("kr.pelnolia.might_pos/video")) {
            factories.put("kr.pelnolia.might_pos/video", vpf);
        }
        new MethodChannel(bm, INSTALLER_CHANNEL)
          .setMethodCallHandler(new ChannelHandler(this, 0));
    }

    public final void installApk(File apk) throws IOException {
        // Creates a full-install session for this app's own package, copies the APK into it as
        // base.apk, and commits it with a broadcast PendingIntent aimed at InstallStatusReceiver.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            InstallSessions.skipUserAction(params);
        }
        int sessionId = installer.createSession(params);

        PackageInstaller.Session session = installer.openSession(sessionId);
        Throwable sessionThrowable = null;
        try {
            FileInputStream input = new FileInputStream(apk);
            Throwable primaryThrowable = null;
            try {
                // The declared size is the file length, and fsync flushes the written bytes before
                // the output stream closes.
                OutputStream output = session.openWrite("base.apk", 0, apk.length());
                Throwable outputThrowable = null;
                try {
                    byte[] buffer = new byte[65536];
                    int n = input.read(buffer);

                    while (n >= 0) {
                        output.write(buffer, 0, n);
                        n = input.read(buffer);
                    }

                    session.fsync(output);
                } catch (Throwable throwable) {
                    outputThrowable = throwable;
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(output, outputThrowable);
                }
            } catch (Throwable throwable) {
                primaryThrowable = throwable;
                throw throwable;
            } finally {
                CloseableKt.closeFinally(input, primaryThrowable);
            }

            // Commit runs only after both streams have closed, and the outer finally closes the
            // session whether commit succeeds or throws.
            Intent callbackIntent = new Intent(this, InstallStatusReceiver.class);
            callbackIntent.setAction("kr.pelnolia.might_pos.INSTALL_STATUS");
            // Mutable on API 31+ so the installer can add the status extras.
            int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 167772160 : 134217728;
            // Using the session id as the request code gives each session its own PendingIntent
            // instead of reusing one.
            PendingIntent callback = PendingIntent.getBroadcast(this, sessionId, callbackIntent, piFlags);
            session.commit(callback.getIntentSender());
        } catch (Throwable throwable) {
            sessionThrowable = throwable;
            session.abandon();
            throw throwable;
        } finally {
            CloseableKt.closeFinally(session, sessionThrowable);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no data, ret is -99 and data is empty. If no callback is pending, the result is
        // dropped.
        if (requestCode == nvcatRequestCode) {
            MethodResult cb = pendingNvcatCallback;
            pendingNvcatCallback = null;
            if (cb != null) {
                int ret = data != null ? data.getIntExtra("NVCATRETURNCODE", -99) : -99;
                String jsonData = data != null ? data.getStringExtra("NVCATRECVDATA") : "";
                if (jsonData == null) jsonData = "";
                cb.success(MapsKt.mapOf(
                        new Pair("result_code", resultCode),
                        new Pair("ret", ret),
                        new Pair("data", jsonData)));
            }
            return;
        }
        else if (requestCode != firstRequestCode && requestCode != secondRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        MethodResult callback;
        // The callback is cleared before the reply, so a repeated result for the same code finds
        // null and is ignored.
        if (requestCode == secondRequestCode) {
            callback = pendingSecondCallback;
            pendingSecondCallback = null;
        } else {
            callback = pendingResultCallback;
            pendingResultCallback = null;
        }

        if (callback != null) {
            Map<String, Object> extras = new HashMap<>();
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The extras map holds only strings, integers, longs, booleans, doubles or
                    // null, and any other value, such as a float or byte array, is sent as its
                    // toString text.
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value == null) {
                            extras.put(key, null);
                        } else if (value instanceof String || value instanceof Integer) {
                            extras.put(key, value);
                        } else if (value instanceof Long || value instanceof Boolean || value instanceof Double) {
                            extras.put(key, value);
                        } else {
                            extras.put(key, value.toString());
                        }
                    }
                }
            }

            // The reply has keys result_code and extras, so RESULT_OK with no data gives
            // result_code -1 and an empty extras map.
            callback.success(MapsKt.mapOf(
                new Pair("result_code", resultCode),
                new Pair("extras", extras)));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Single-instance guard: if another task already hosts the primary instance,
        // this one routes to a no-op entrypoint and finishes.
        duplicateInstance = activeTaskId >= 0
          && activeTaskId != getTaskId()
          && instanceCount > 0;
        // The flag is set before super.onCreate so getDartEntrypoint returns posNoopMain if it is
        // called during super.onCreate. For example, with activeTaskId 12, instanceCount 1 and
        // this task 15, the instance is a duplicate, while in task 12 it is not.
        super.onCreate(savedInstanceState);
        if (duplicateInstance) {
            ActivityHelpers.moveTaskToFront(this);
            finish();
            return;
        }
        // A duplicate never reaches this increment, which is why onDestroy skips the decrement for
        // it.
        instanceCount++;
        UvcCameraController.activity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activeTaskId = getTaskId();

        // Main-role setup runs on each primary creation, and any exception is swallowed so the
        // activity still starts.
        if (Rules.isMainRole(this)) {
            try {
                Rules.applyMainRole(this);
            } catch (Exception ignored) {
                // best-effort
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Only a primary instance undoes onCreate. Shared statics are cleared only while they
        // still point at this activity or its task, so a newer instance's values survive.
        if (!duplicateInstance) {
            instanceCount--;
            // Only when truly finishing, not when the activity is recreated, does it reset
            // DisplayMonitor.ready and close the customer display.
            if (isFinishing()) {
                DisplayMonitor.ready = false;
                Activity cl = CustomerDisplayActivity.instance;
                if (cl != null)
                    cl.finish();
            }
            if (UvcCameraController.activity == this)
                UvcCameraController.activity = null;
            if (activeTaskId == getTaskId())
                activeTaskId = -1;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Posts a task 500 ms after pausing, and only for a primary instance that has
        // relaunchOnPause set and is not finishing.
        if (relaunchOnPause && !isFinishing() && !duplicateInstance) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                new MainThreadTask(8, this),
                500L);
        }
    }
}
