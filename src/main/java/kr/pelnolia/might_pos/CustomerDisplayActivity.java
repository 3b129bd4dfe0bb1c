/*
 * Hosts the customer-facing Flutter screen through the customerDisplayMain entrypoint, passing a
 * server address and POS number from the launching intent as Dart arguments. The live instance is
 * kept in a static field so other code can reach it, and onDestroy clears that field only if it
 * still holds this instance. On the first resume only, a task is posted to the decor view with a
 * 400 ms delay.
 */
package kr.pelnolia.might_pos;

import android.os.Bundle;
import app.common.ActivityHelpers;
import android.view.Window;
import android.view.WindowManager;

import app.channel.MainThreadTask;

import app.channel.TtsEngine;

import kotlin.collections.CollectionsKt;

import java.util.List;

import embedding.ActivityBinding;

import engine.PluginBinding;

/**
 * Customer-facing screen. Runs the Flutter UI with the "--display" argument.
 */
public final class CustomerDisplayActivity extends ActivityBinding {
    public static volatile CustomerDisplayActivity instance;
    public boolean started;

    @Override
    public final String getDartEntrypoint() { return "customerDisplayMain"; }

    @Override
    public final List<String> getDartEntrypointArgs() {
        String server = getIntent().getStringExtra("server");
        if (server == null) server = "http://127.0.0.1:8900";
        String posNo = getIntent().getStringExtra("posNo");
        if (posNo == null) posNo = "";
        return CollectionsKt.listOf(new String[]{
                "--display",
                "--server=" + server,
                "--pos-no=" + posNo});
    }

    @Override
    public final boolean shouldAttachEngineToActivity() { return true; }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the screen lit and makes the window non-focusable, so it does not take input
        // focus.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        instance = this;
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public final void configureFlutterEngine(PluginBinding flutterEngine) {
        if (!PluginState.registered) {
            ActivityHelpers.registerPlugins(flutterEngine);
        }
        TtsEngine.registerChannel(flutterEngine, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (started) return;
        started = true;
        getWindow().getDecorView().postDelayed(new MainThreadTask(7, this), 400L);
    }
}
