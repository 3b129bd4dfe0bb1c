/*
 * Dispatches method-channel calls, chosen by call.method, to code for stored credentials, display
 * state, battery optimization, USB printers, the camera controller and tuning. Quick cases answer
 * the MethodResult inline. Slower ones hand the result to a runnable on a new thread, and this
 * method returns without replying itself. Camera and customer-display settings live in static
 * fields of UvcCameraController and DisplayMonitor that other code shares, so each case writes
 * those fields before it posts work or reads them back. Unknown method names get notImplemented.
 */
package app.channel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import bridge.MethodResult;
import call.MethodCall;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import handler.CallHandler;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Pair;

import com.serenegiant.encoder.helper.TaskRunnable;

import kr.pelnolia.might_pos.CustomerDisplayActivity;
import kr.pelnolia.might_pos.HostServiceHelper;
import kr.pelnolia.might_pos.MainActivity;
import kr.pelnolia.might_pos.PosHostService;
import kr.pelnolia.might_pos.UsbPrinter;

import org.json.JSONException;

public final class KioskMethodHandler implements CallHandler {

    /**
     * The activity passed in at construction. It is the Context for preferences, system services,
     * intents and the USB and display helpers.
     */
    public final MainActivity activity;
    /**
     * Handler passed to the threaded runnables together with the result, and used for the delayed
     * post after restartApp.
     */
    public final Handler handler;

    public KioskMethodHandler(MainActivity main, Handler mainHandler) {
        this.activity = main;
        this.handler = mainHandler;
    }

    /**
     * Every case either answers result once or hands it to a runnable started here, then returns.
     * Crypto failures in setAuth are not caught, so they propagate out of this method.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodResult result) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MainActivity main = this.activity;
        Handler mainHandler = this.handler;
        int gen = MainActivity.activeTaskId;
        switch (call.method) {
            case "restartApp":
                // Relaunches the main activity shortly through an alarm
                PendingIntent restartIntent = PendingIntent.getActivity(main, 7, new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                Object alarmService = main.getSystemService(Context.ALARM_SERVICE);
                ((AlarmManager) alarmService).set(AlarmManager.RTC, System.currentTimeMillis() + 1500, restartIntent);
                // The caller is answered first. DeviceTask 11 then runs on mainHandler after 300 ms,
                // before the alarm fires 1500 ms after the current wall-clock time.
                result.success(true);
                mainHandler.postDelayed(new DeviceTask(11), 300L);
                return;
            case "auth":
                // An absent store code reads as the empty string.
                String storeCode = main.getSharedPreferences("pos_host_auth", 0).getString("store_code", "");
                if (storeCode == null) {
                    storeCode = "";
                }
                Pair[] pairs = new Pair[2];
                pairs[0] = new Pair("storeCode", storeCode);
                // connected is true whenever HostServiceHelper.runningService(main) returns non-null.
                pairs[1] = new Pair("connected", Boolean.valueOf(HostServiceHelper.runningService(main) != null));
                result.success(MapsKt.mapOf(pairs));
                return;
            case "setAuth":
                // Missing arguments become empty strings. The blank check below then rejects an
                // empty storeCode or apiKey, while serverUrl may stay empty.
                String code = (String) call.argument("storeCode");
                if (code == null) {
                    code = "";
                }
                String apiKey = (String) call.argument("apiKey");
                if (apiKey == null) {
                    apiKey = "";
                }
                String serverUrl = (String) call.argument("serverUrl");
                if (serverUrl == null) {
                    serverUrl = "";
                }
                // cfg keeps the values as passed, untrimmed and not upper-cased, while the
                // preferences receive the trimmed forms.
                AuthConfig cfg = new AuthConfig(code, apiKey, serverUrl);
                // If either value is blank, the call gets the ARGS error and nothing is written.
                if (!StringsKt.isBlank(code) && !StringsKt.isBlank(apiKey)) {
                    // The store code is trimmed and upper-cased with Locale.ROOT, so " ab12 " is
                    // saved as "AB12" whatever the device language.
                    SharedPreferences.Editor editor = main.getSharedPreferences("pos_host_auth", 0).edit().putString("store_code", StringsKt.trim(code).toString().toUpperCase(Locale.ROOT));
                    // The API key is stored AES-GCM encrypted as IV followed by ciphertext, Base64 without line wraps
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, HostServiceHelper.secretKey());
                    // The IV is read after init, once the cipher has created it. It must be stored
                    // with the ciphertext so the value can be decrypted later.
                    byte[] iv = cipher.getIV();
                    byte[] encrypted = cipher.doFinal(StringsKt.trim(apiKey).toString().getBytes(Charsets.UTF_8));
                    // Example: a 12-byte IV and 30 encrypted bytes give a 42-byte array, with the
                    // ciphertext starting at index 12.
                    byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
                    System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
                    // Nothing reaches the preferences until apply, so an exception thrown above
                    // leaves all three keys unchanged.
                    editor.putString("api_key", Base64.encodeToString(combined, Base64.NO_WRAP)).putString("server_url", StringsKt.trim(serverUrl).toString()).apply();
                    // AuthSetupTask receives the result, and this case returns without replying.
                    new Thread(new AuthSetupTask(main, cfg, mainHandler, result)).start();
                    return;
                }
                result.error("ARGS", "storeCode/apiKey required", null);
                return;
            case "start":
                try {
                    boolean hostStarted = PosHostService.hostStarted;
                    // Any exception from starting is reported as a START error carrying its
                    // message.
                    HostServiceHelper.start(main);
                    result.success(true);
                    return;
                } catch (Exception e) {
                    result.error("START", e.getMessage(), null);
                    return;
                }
            case "status":
                // The TaskRunnable gets the result, and no reply is sent here.
                new Thread(new TaskRunnable(2, mainHandler, result)).start();
                return;
            case "displayInfo":
                // found may be null. In that case the name, width and height are all reported as
                // null.
                Display found = DisplayMonitor.findPresentationDisplay(main);
                Pair[] displayPairs = new Pair[5];
                displayPairs[0] = new Pair("want", DisplayMonitor.ready);
                displayPairs[1] = new Pair("showing", Boolean.valueOf(CustomerDisplayActivity.instance != null));
                displayPairs[2] = new Pair("display", found != null ? found.getName() : null);
                // Width and height are the physical pixel size of the display's current mode. They
                // are null when there is no display or it reports no mode.
                displayPairs[3] = new Pair("width", found != null && found.getMode() != null ? Integer.valueOf(found.getMode().getPhysicalWidth()) : null);
                displayPairs[4] = new Pair("height", found != null && found.getMode() != null ? Integer.valueOf(found.getMode().getPhysicalHeight()) : null);
                result.success(MapsKt.mapOf(displayPairs));
                return;
            case "batteryExempt":
                Object systemService = main.getSystemService(Context.POWER_SERVICE);
                if (systemService != null) {
                    // If the power service lookup returns null, an exception is thrown instead of
                    // a reply.
                    result.success(Boolean.valueOf(((PowerManager) systemService).isIgnoringBatteryOptimizations(main.getPackageName())));
                    return;
                }
                throw new NullPointerException("null cannot be cast to non-null type android.os.PowerManager");
            case "requestBatteryExempt":
                try {
                    // true only means the settings request was launched, not that the user granted
                    // it. false means starting the activity threw.
                    main.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + main.getPackageName())));
                    result.success(true);
                    return;
                } catch (Exception ignored) {
                    result.success(false);
                    return;
                }
            case "usbDevices":
                // The context is set on the singleton before the static list call.
                UsbPrinter.INSTANCE.setCtx(main.getApplicationContext());
                result.success(UsbPrinter.list());
                return;
            case "usbPermit":
                UsbPrinter usbPrinter = UsbPrinter.INSTANCE;
                usbPrinter.setCtx(main.getApplicationContext());
                String permitSpec = (String) call.argument("spec");
                // A missing spec falls back to "usb". The reply is false when no device matches,
                // and true once permission has been requested, whatever the user then decides.
                UsbDevice find = usbPrinter.find(permitSpec != null ? permitSpec : "usb");
                if (find == null) {
                    result.success(false);
                    return;
                }
                usbPrinter.requestPermission(find);
                result.success(true);
                return;
            case "usbTest":
                UsbPrinter.INSTANCE.setCtx(main.getApplicationContext());
                String spec = (String) call.argument("spec");
                if (spec == null) {
                    spec = "usb";
                }
                // BackgroundJob is built with 3 and runs on a new thread that receives the result.
                new Thread(new BackgroundJob(spec, mainHandler, result, 3)).start();
                return;
            case "displayStart":
                DisplayMonitor displayMonitor = DisplayMonitor.instance;
                // The server argument is stored as DisplayMonitor.storeCode, and both it and posNo
                // default to empty strings.
                String store = (String) call.argument("server");
                if (store == null) {
                    store = "";
                }
                String posNo = (String) call.argument("posNo");
                boolean firstStart = true;
                if (posNo == null) {
                    posNo = "";
                }
                // firstStart stays true only while DisplayMonitor.appContext is still null, so the
                // display listener is registered once. Later calls only refresh the fields.
                if (DisplayMonitor.appContext != null) {
                    firstStart = false;
                }
                Context applicationContext = main.getApplicationContext();
                DisplayMonitor.appContext = applicationContext;
                DisplayMonitor.ready = true;
                DisplayMonitor.storeCode = store;
                DisplayMonitor.posNo = posNo;
                if (firstStart) {
                    applicationContext.getClass();
                    // Display listener callbacks are delivered on DisplayMonitor.mainHandler.
                    Object displayService = applicationContext.getSystemService(Context.DISPLAY_SERVICE);
                    if (displayService != null) {
                        ((DisplayManager) displayService).registerDisplayListener(displayMonitor, DisplayMonitor.mainHandler);
                    } else {
                        throw new NullPointerException("null cannot be cast to non-null type android.hardware.display.DisplayManager");
                    }
                }
                // Replies with whatever showOnPresentation returns, after the new values are in
                // place.
                result.success(DisplayMonitor.showOnPresentation());
                return;
            case "displayStop":
                // Only ready is cleared and the activity finished. appContext and the display
                // listener are left as they are, so a later displayStart skips registration.
                DisplayMonitor.ready = false;
                Activity activity = CustomerDisplayActivity.instance;
                if (activity != null) {
                    activity.finish();
                }
                result.success(true);
                return;
            case "breadCamStatus":
                new Thread(new BackgroundJob(main, mainHandler, result, 2)).start();
                return;
            case "breadCamCfg":
                List<Double> area;
                // Entries that are not numbers are dropped and later values shift down, so [0.1,
                // "x", 0.2, 0.3, 0.4, 0.5] yields five values.
                List<?> areaArg = (List) call.argument("area");
                if (areaArg != null) {
                    area = new ArrayList<>();
                    for (Object item : areaArg) {
                        Double value = item instanceof Number ? ((Number) item).doubleValue() : null;
                        if (value != null) {
                            area.add(value);
                        }
                    }
                } else {
                    area = null;
                }
                UvcCameraController instance = UvcCameraController.instance;
                Integer rotArg = (Integer) call.argument("rot");
                int rotation = rotArg != null ? rotArg.intValue() : 0;
                Integer focus = (Integer) call.argument("focus");
                Integer exposure = (Integer) call.argument("expo");
                List list = ArraysKt.asList(new Integer[]{0, 90, 180, 270});
                // A rotation outside 0, 90, 180 and 270 is reset to 0, so 45 becomes 0. A missing
                // rot also means 0.
                if (!list.contains(Integer.valueOf(rotation))) {
                    rotation = 0;
                }
                UvcCameraController.rotation = rotation;
                float[] crop;
                // A crop needs at least five numbers. Only the first five are used, and fewer
                // clears the crop.
                if (area == null || area.size() < 5) {
                    crop = null;
                } else {
                    crop = new float[5];
                    for (int i = 0; i < 5; i++) {
                        crop[i] = (float) area.get(i).doubleValue();
                    }
                }
                UvcCameraController.cropRect = crop;
                // Focus and exposure are stored as given, including null when they are absent.
                UvcCameraController.focusTarget = focus;
                UvcCameraController.exposureTarget = exposure;
                // All four static fields are assigned before DeviceTask 5 is posted to the camera
                // handler.
                UvcCameraController.handler.post(new DeviceTask(5));
                result.success(true);
                return;
            case "breadCamStop":
                // success only confirms that DeviceTask 6 was queued on the camera handler.
                UvcCameraController.handler.post(new DeviceTask(6));
                result.success(true);
                return;
            case "breadCamFrame":
                Integer sideArg = (Integer) call.argument("side");
                // Defaults are side 800, q 60 and big false.
                int side = sideArg != null ? sideArg.intValue() : 800;
                Integer qualityArg = (Integer) call.argument("q");
                int quality = qualityArg != null ? qualityArg.intValue() : 60;
                Boolean big = (Boolean) call.argument("big");
                // EncodeTask runs on a new thread and receives the result.
                new Thread(new EncodeTask(main, side, quality, big != null ? big.booleanValue() : false, mainHandler, result)).start();
                return;
            case "breadCamTune":
                String op = (String) call.argument("op");
                if (op == null) {
                    op = "";
                }
                Object obj = call.arguments;
                // Arguments that are not a map give an empty map, while op may still come from
                // call.argument.
                Map argMap = obj instanceof Map ? (Map) obj : null;
                Iterable<Map.Entry> entrySet;
                Map tuneArgs;
                if (argMap == null || (entrySet = argMap.entrySet()) == null) {
                    tuneArgs = MapsKt.emptyMap();
                } else {
                    // The copy is sized for the entry count, with a floor of 16.
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entrySet, 10));
                    tuneArgs = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    for (Map.Entry entry : entrySet) {
                        // Keys become strings through String.valueOf, so a null key becomes
                        // "null". Keys 1 and "1" collide, and the later one wins. Insertion order
                        // is kept, and op is copied too if present.
                        tuneArgs.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
                // AsyncCallTask gets op separately, plus the full copied map and the result.
                new Thread(new AsyncCallTask(main, op, tuneArgs, mainHandler, result)).start();
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
