/*
 * The app on Robolectric: builds MainActivity through its lifecycle, runs the services and
 * activities the app starts, and plays one line at a time, returning what it printed:
 *   call <channel> <method> [json]       result <requestCode> <resultCode> [json extras]
 *   view <viewType> [json]               install <package> | battery <percent> | owner
 *   media <path> <durationMs> [<what> <extra>]   file <path> <text>   session ok|fail   broadcast <action>
 *   usb <name> <vid> <pid> <class> [permit]   display [remove]   pause   wait <ms>
 * App alarms fire when due, and an ended process is reported.
 * Byte arrays in json are strings "b64:<base64>".
 */
package kr.pelnolia.might_pos.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.app.admin.DevicePolicyManager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.Display;
import android.view.DisplayInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.channel.VideoPlatformView;
import bridge.MethodResult;
import call.MethodCall;
import kr.pelnolia.might_pos.AppDeviceAdminReceiver;
import kr.pelnolia.might_pos.CustomerDisplayActivity;
import kr.pelnolia.might_pos.MainActivity;
import kr.pelnolia.might_pos.PosHostService;
import messaging.SettingsRegistry;

/**
 * Owns one MainActivity and every PosHostService it started; play clears out, runs one command,
 * lets the main looper and background threads run, then drains the services and activities started
 * meanwhile, so each returned list holds only that line's output.
 */
public final class Session {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * After the constructor it holds the startup output; each play clears it first and returns a
     * copy.
     */
    public final List<String> out = new ArrayList<>();
    /**
     * Every PosHostService instance built, in order, including ones that have stopped, so a second
     * start after a stop is at index 1.
     */
    public final List<Object> services = new ArrayList<>();
    /**
     * The instance that receives new starts, or null when none is live.
     */
    private PosHostService running;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsRegistry codec = SettingsRegistry.instance;
    /**
     * Filled by the audio listener, which may run off the main thread, so it is only touched while
     * synchronized on the list.
     */
    private final List<String> audio = new ArrayList<>();
    /**
     * How many entries of the last speech engine's spoken list are already printed.
     */
    private int spoken;
    /**
     * The last speech engine whose init listener was called, so onInit fires once per instance.
     */
    private TextToSpeech initialized;
    /**
     * Maps a media path to the error pair {what, extra} raised when a view opens that path.
     */
    private final Map<String, int[]> failingMedia = new HashMap<>();
    private final java.util.Set<Integer> finishedSessions = new java.util.HashSet<>();
    /**
     * Ids of added displays in plug order; removal takes the last one.
     */
    private final List<Integer> displays = new ArrayList<>();
    private final List<ActivityController<CustomerDisplayActivity>> customerDisplays = new ArrayList<>();
    /**
     * Keeps "process ended" from being printed more than once.
     */
    private boolean processEnded;

    public Session() {
        // Starts the activity as the launcher would.
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Session(Intent launch) {
        // Installed before the activity is built, so keystore lookups made during startup find the
        // provider.
        FakeKeyStore.install();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (audio) {
                audio.add("audio played " + data.length + " bytes at " + format.getSampleRate() + " Hz");
            }
        });
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Startup work gets 200 ms, then drainStarted builds the services and activities it
        // started, leaving their lines in out.
        settle(200);
        drainStarted();
    }

    public List<String> play(String line) throws Exception {
        out.clear();
        // Split into at most four parts so the json after the method may hold spaces: "call a/b m
        // {\"k\": 1}" gives [call, a/b, m, {"k": 1}].
        String[] parts = line.trim().split("\\s+", 4);
        switch (parts[0]) {
            case "call": {
                // Json is decoded by the app's codec, then "b64:" strings become byte arrays; with
                // no json the arguments are null.
                Object args = parts.length > 3 ? codec.decode(parts[3]) : null;
                // The reply adds its line to out whenever and from whichever thread the handler
                // answers.
                activity.flutterEngine.dartExecutor.send(parts[1], new MethodCall(parts[2], bytes(args)), reply(parts[2]));
                break;
            }
            case "result": {
                Intent data = new Intent();
                if (parts.length > 3) {
                    // Integer values stay ints and everything else becomes a string, so
                    // {"r":"cancel","n":5} gives extras r="cancel" and n=5.
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) codec.decode(parts[3])).entrySet()) {
                        Object v = e.getValue();
                        if (v instanceof Integer) data.putExtra((String) e.getKey(), (Integer) v);
                        else data.putExtra((String) e.getKey(), String.valueOf(v));
                    }
                }
                // The result goes to the oldest activity started for a result; receiveResult finds
                // the request code recorded with that intent, and parts[2] is the result code.
                Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(started, Integer.parseInt(parts[2]), data);
                break;
            }
            case "view": {
                // Split again into three so the json after the view type keeps its spaces.
                Object params = parts.length > 2 ? codec.decode(line.trim().split("\\s+", 3)[2]) : null;
                VideoPlatformView view = (VideoPlatformView) activity.flutterEngine.platformViews.registry.createView(parts[1], params);
                out.add("view created");
                TextureView texture = view.textureView;
                // No window makes a surface here, so the listener is called by hand with a 640x360
                // texture to run the view's code that waits for one.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
                int[] failure = failingMedia.get(view.path);
                // An error is raised only when the path was marked failing and the view created a
                // player; after "media /v/bad.mp4 0 1 -1004" that error is (1, -1004).
                if (failure != null && view.mediaPlayer != null) shadowOf(view.mediaPlayer).invokeErrorListener(failure[0], failure[1]);
                break;
            }
            case "media": {
                // What the device's decoder finds in a file: its length, or an error while preparing.
                String[] m = line.trim().split("\\s+");
                // Split without a limit: "media <path> <ms>" has three tokens and a failing one
                // five, and a failure needs both what and extra.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m[1]), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(m[2]), m.length > 3 ? -1 : 0));
                if (m.length > 3) failingMedia.put(m[1], new int[] {Integer.parseInt(m[3]), Integer.parseInt(m[4])});
                out.add("media " + m[1]);
                break;
            }
            case "install": {
                PackageInfo info = new PackageInfo();
                info.packageName = parts[1];
                // The package is installed empty, so lookups by its name find it.
                shadowOf(app.getPackageManager()).installPackage(info);
                out.add("installed " + parts[1]);
                break;
            }
            case "file": {
                // A relative path resolves against the working directory; missing folders are
                // created and the text after the path, spaces included, replaces any earlier
                // content as UTF-8.
                java.nio.file.Path file = java.nio.file.Paths.get(parts[1]).toAbsolutePath();
                java.nio.file.Files.createDirectories(file.getParent());
                java.nio.file.Files.write(file, line.trim().split("\\s+", 3)[2].getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.add("file " + file);
                break;
            }
            case "session": {
                // The system installer reports each committed session once, as succeeded or failed.
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                boolean ok = parts[1].equals("ok");
                for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
                    // The status receiver the app passed when committing is read from the
                    // session's shadow; a session not yet committed has none and is left for a
                    // later line.
                    IntentSender sender = ReflectionHelpers.getField(Shadow.extract(installer.openSession(info.getSessionId())), "statusReceiver");
                    if (sender == null || !finishedSessions.add(info.getSessionId())) continue;
                    // ok sends STATUS_SUCCESS with "INSTALL_SUCCEEDED"; anything else sends
                    // STATUS_FAILURE.
                    sender.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, ok ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INVALID_APK"), null, null);
                    out.add("session " + info.getSessionId() + " " + parts[1]);
                }
                break;
            }
            case "broadcast":
                // Limited to the app's own package, so only its receivers get the broadcast.
                app.sendBroadcast(new Intent(parts[1]).setPackage(app.getPackageName()));
                out.add("broadcast " + parts[1]);
                break;
            case "battery":
                shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(parts[1]));
                out.add("battery " + parts[1]);
                break;
            case "owner":
                shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .setDeviceOwner(new ComponentName(app, AppDeviceAdminReceiver.class));
                out.add("device owner set");
                break;
            case "usb": {
                String[] u = line.trim().split("\\s+");
                // Vendor and product ids are hex and the interface class decimal: "04b8 0202 7"
                // gives 0x04b8, 0x0202 and class 7; any sixth token grants permission.
                UsbDevice device = usbDevice(u[1], Integer.parseInt(u[2], 16), Integer.parseInt(u[3], 16), Integer.parseInt(u[4]));
                shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, u.length > 5);
                // Broadcast as the system does when a device is attached, so the app's receivers
                // react.
                app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
                out.add("usb attached " + u[1]);
                break;
            }
            case "display": {
                if (parts.length > 1 && parts[1].equals("remove")) {
                    // The last plugged screen is unplugged.
                    if (displays.isEmpty()) {
                        out.add("no display to remove");
                        break;
                    }
                    // Removes by index, taking the most recently added display.
                    int id = displays.remove(displays.size() - 1);
                    ShadowDisplayManager.removeDisplay(id);
                    out.add("display removed " + id);
                    // The system takes down the windows on a removed screen at once, before any of their delayed work.
                    shadowOf(Looper.getMainLooper()).idle();
                    // Customer displays that finished in reaction to the removal are destroyed
                    // now.
                    destroyFinishedDisplays();
                    break;
                }
                // A customer screen: an external display that the system lists as a presentation display.
                int id = ShadowDisplayManager.addDisplay("w1280dp-h800dp", "Customer screen");
                // Set before any Display object for it exists, as a Display keeps its type and flags.
                DisplayInfo info = new DisplayInfo(DisplayManagerGlobal.getInstance().getDisplayInfo(id));
                info.type = Display.TYPE_EXTERNAL;
                info.flags |= Display.FLAG_PRESENTATION;
                info.state = Display.STATE_ON;
                // The changed info is put into DisplayManagerGlobal's shadow by reflection, since
                // changeDisplay is reached only that way.
                ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                        ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(DisplayInfo.class, info));
                displays.add(id);
                out.add("display added " + id);
                // A second, so that a listener's delayed work on the new screen shows here.
                settle(700);
                break;
            }
            case "pause":
                controller.pause();
                out.add("paused");
                break;
            case "wait":
                settle(Long.parseLong(parts[1]));
                break;
            default:
                out.add("unknown line: " + line);
        }
        // Every line gets 300 ms for work it posts.
        settle(300);
        // A call whose reply comes from a background thread gets up to 3 more seconds.
        for (int waited = 0; parts[0].equals("call") && waited < 3000 && out.stream().noneMatch(o -> o.startsWith(parts[2] + " ->")); waited += 100) settle(100);
        // Services and activities started by the line are built now, so their output follows the
        // reply.
        drainStarted();
        // A copy, so the next play's clear does not empty what was returned.
        return new ArrayList<>(out);
    }

    /**
     * Turns "b64:" strings into bytes at the top level and inside maps, recursively, replacing map
     * values in place; lists and other values are left as they are.
     */
    private static Object bytes(Object value) {
        if (value instanceof String && ((String) value).startsWith("b64:")) return Base64.getDecoder().decode(((String) value).substring(4));
        if (value instanceof Map) {
            for (Map.Entry e : ((Map<?, ?>) value).entrySet()) e.setValue(bytes(e.getValue()));
        }
        return value;
    }

    private MethodResult reply(String method) {
        return new MethodResult() {
            public void success(Object result) {
                // A byte-array result gets its image size appended when ImageIO can read it, for
                // example " image 75x200".
                String image = result instanceof byte[] ? imageSize((byte[]) result) : "";
                out.add(method + " -> " + codec.encode(result) + image);
            }

            public void error(String code, String message, Object details) {
                // Error details are not printed.
                out.add(method + " -> error " + code + " " + message);
            }

            public void notImplemented() {
                out.add(method + " -> notImplemented");
            }
        };
    }

    /**
     * Gives "" when the bytes are no image format ImageIO knows or reading fails.
     */
    private static String imageSize(byte[] data) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            return image == null ? "" : " image " + image.getWidth() + "x" + image.getHeight();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Runs the main looper (advancing the clock) while background threads work. */
    public void settle(long millis) {
        // Each 20 ms step runs 20 ms of looper time, fires due alarms, readies a new speech
        // engine, then sleeps 20 ms of real time so background threads progress; settle(300) is 15
        // steps.
        long step = 20;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (long spent = 0; spent < millis; spent += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Wall-clock alarms compare with System.currentTimeMillis, the others with
                // SystemClock.elapsedRealtime.
                boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(alarm);
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != initialized) {
                // A device's speech service binds and reports back; here it is ready at once.
                initialized = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and skips collecting output below.
                return;
            }
        }
        // A final idle runs anything posted with no delay.
        shadowOf(Looper.getMainLooper()).idle();
        // The app ending its own process is reported once, the first time it is seen.
        if (!processEnded && ShadowProcess.wasKilled(Process.myPid())) {
            processEnded = true;
            out.add("process ended");
        }
        synchronized (audio) {
            // Output order is fixed: replies and other lines added while running, then audio, then
            // speech, then events sent to Dart.
            out.addAll(audio);
            audio.clear();
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < said.size(); spoken++) {
            Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
            // The engine keeps rate in hundredths, so a stored 150 prints as rate=1.5; volume
            // comes from the last params bundle and queue from the shadow's queue mode.
            out.add("tts spoke " + said.get(spoken) + " rate=" + engineParams.getInt("rate") / 100f
                    + " volume=" + ShadowTextToSpeech.getLastParams().getFloat("volume") + " queue=" + shadowOf(tts).getQueueMode());
        }
        // Events may be added from other threads, so they are printed and cleared while holding
        // the list's lock.
        synchronized (activity.flutterEngine.dartExecutor.toDart) {
            for (Object[] event : activity.flutterEngine.dartExecutor.toDart) {
                out.add("to dart " + event[0] + " " + event[1] + " " + codec.encode(event[2]));
            }
            activity.flutterEngine.dartExecutor.toDart.clear();
        }
    }

    /**
     * Services are handled first, then finished customer displays are destroyed, then started
     * activities are built.
     */
    private void drainStarted() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // A start reaches the running service; one that has stopped is built anew.
            if (running == null) services.add(running = Robolectric.buildService(PosHostService.class, service).create().get());
            PosHostService svc = running;
            // The start id passed is the count of instances built, not of starts.
            svc.onStartCommand(service, 0, services.size());
            out.add("service started " + PosHostService.class.getSimpleName() + " foreground=" + (shadowOf(svc).getLastForegroundNotification() != null));
            // A self-stopped service gets onDestroy by hand and running is cleared, so the next
            // start builds a new instance.
            if (shadowOf(svc).isStoppedBySelf()) {
                svc.onDestroy();
                running = null;
                out.add("service stopped");
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, PosHostService.class);
            // The running-services list shows the service only while one is live, for app code
            // that checks it.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running == null ? List.of() : List.of(info));
            // Settling may start further services, which this loop then picks up.
            settle(300);
        }
        destroyFinishedDisplays();
        Intent started;
        // Starts made through the application and through the activity are both drained until
        // neither has any left.
        while ((started = shadowOf(app).getNextStartedActivity()) != null || (started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.add("activity started " + describe(started));
            if (started.getComponent() != null && CustomerDisplayActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Built with the options it was started with, so getDisplay reports the display
                // chosen at launch.
                ActivityController<CustomerDisplayActivity> display = Robolectric.buildActivity(CustomerDisplayActivity.class, started, launchOptions(started)).setup();
                customerDisplays.add(display);
                out.add("customer display " + display.get().flutterEngine.dartExecutor.entrypoint + " " + display.get().flutterEngine.dartExecutor.entrypointArgs
                        + " on display " + display.get().getDisplay().getDisplayId());
            }
        }
    }

    /** The system destroys a customer display that has finished. */
    private void destroyFinishedDisplays() {
        for (ActivityController<CustomerDisplayActivity> display : new ArrayList<>(customerDisplays)) {
            if (!display.get().isFinishing()) continue;
            display.pause().stop().destroy();
            customerDisplays.remove(display);
            out.add("customer display finished");
        }
    }

    /** The options (such as the launch display) that an activity was started with. */
    private static Bundle launchOptions(Intent started) {
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // The started intents are read from the shadow instrumentation by reflection and matched
        // by identity, so only the same Intent object finds its options; none gives null.
        List<ShadowActivity.IntentForResult> starts = ReflectionHelpers.getField(Shadow.extract(instrumentation), "startedActivitiesForResults");
        for (ShadowActivity.IntentForResult start : starts) if (start.intent == started) return start.options;
        return null;
    }

    /**
     * Joins action, short class name, package, data and each extra as key=value with spaces, for
     * example "android.intent.action.MAIN .MainActivity".
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) text.append(intent.getAction()).append(' ');
        if (intent.getComponent() != null) text.append(intent.getComponent().getShortClassName()).append(' ');
        if (intent.getPackage() != null) text.append("pkg=").append(intent.getPackage()).append(' ');
        if (intent.getData() != null) text.append("data=").append(intent.getData()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null) for (String key : extras.keySet()) text.append(key).append('=').append(extras.get(key)).append(' ');
        return text.toString().trim();
    }

    /**
     * Builds a device with one configuration holding one interface of the given class and one bulk
     * OUT endpoint, number 1, with 512-byte packets.
     */
    private static UsbDevice usbDevice(String name, int vendorId, int productId, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "device " + name, "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }
}
