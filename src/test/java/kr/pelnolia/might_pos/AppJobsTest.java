/*
 * Drives the whole app through Session, each test on a fresh app: lines call the app's channels or
 * stand in for device events, and the test compares the printed output of each line with expected
 * text. Calls to the host, kiosk, payment, installer, speech and video channels are checked
 * together with the services, activities, displays and events they produce. Because play clears
 * its output per line, every assertion sees only the output of the line it played.
 */
package kr.pelnolia.might_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pelnolia.might_pos.start.Session;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Call prefixes ending in a space, so a method name and optional json follow directly.
     */
    private static final String HOST = "call kr.pelnolia.might_pos/host ";
    private static final String KIOSK = "call kr.pelnolia.might_pos/kiosk ";

    /**
     * Joins lines with newlines so one play compares as a single string, which also serves as the
     * assertion message.
     */
    private static String one(List<String> out) {
        return String.join("\n", out);
    }

    @Test
    public void startRegistersChannelsAndStartsHostService() throws Exception {
        Session s = new Session();
        assertEquals("main", s.activity.flutterEngine.dartExecutor.entrypoint);
        assertEquals(7, s.activity.flutterEngine.dartExecutor.handlers.size());
        assertEquals(1, s.services.size());
        String status = one(s.play(HOST + "status"));
        assertTrue(status, status.contains("running"));
        assertEquals("fly -> notImplemented", one(s.play(KIOSK + "fly")));
        // A service stopped by the role check frees its locks; the next start takes them again.
        s.activity.getSharedPreferences("pos_prefs", 0).edit().putString("role", "table").commit();
        assertTrue(one(s.play(HOST + "start")).endsWith("service stopped"));
        s.activity.getSharedPreferences("pos_prefs", 0).edit().putString("role", "main").commit();
        s.play(HOST + "start");
        PosHostService svc = (PosHostService) s.services.get(1);
        assertTrue(svc.wakeLock.isHeld() && svc.multicastLock.isHeld());
    }

    @Test
    public void setAuthStoresEncryptedKeyAndRejectsBlank() throws Exception {
        Session s = new Session();
        // The store code is trimmed and upper-cased, so " ab1 " is read back as "AB1"; the saved
        // key differs from "key", yet loadConfig recovers it through the keystore keys.
        s.play(HOST + "setAuth {\"storeCode\":\" ab1 \",\"apiKey\":\"key\",\"serverUrl\":\"u\"}");
        String stored = s.activity.getSharedPreferences("pos_host_auth", 0).getString("api_key", "");
        assertTrue(!stored.isEmpty() && !stored.contains("key"));
        assertEquals("key", support.Rules.loadConfig(s.activity).apiKey);
        assertTrue(one(s.play(HOST + "auth")).contains("\"storeCode\":\"AB1\""));
        // Status carries its json as a string, so the quotes inside appear escaped.
        assertTrue(one(s.play(HOST + "status")).contains("hasApiKey\\\":true"));
        // A blank storeCode is rejected with an ARGS error.
        assertEquals("setAuth -> error ARGS storeCode/apiKey required", one(s.play(HOST + "setAuth {\"storeCode\":\"\",\"apiKey\":\"k\"}")));
    }

    @Test
    public void kioskAnswersEditionBatteryAndLock() throws Exception {
        Session s = new Session();
        assertEquals("edition -> \"pos\"", one(s.play(KIOSK + "edition")));
        // A capacity of 150 is out of range, and the app answers -1.
        s.play("battery 150");
        assertEquals("battery -> -1", one(s.play(KIOSK + "battery")));
        s.play(KIOSK + "setAutostart {\"enabled\":true}");
        assertEquals("getAutostart -> true", one(s.play(KIOSK + "getAutostart")));
        assertEquals("isDeviceOwner -> false", one(s.play(KIOSK + "isDeviceOwner")));
        s.play("owner");
        assertEquals("isDeviceOwner -> true", one(s.play(KIOSK + "isDeviceOwner")));
        // With lock on, pausing the activity leads within 600 ms to MainActivity being started
        // again.
        s.play(KIOSK + "lock true");
        s.play("pause");
        assertTrue(one(s.play("wait 600")).contains("activity started .MainActivity"));
    }

    @Test
    public void restartAppEndsProcessAndAlarmRelaunches() throws Exception {
        Session s = new Session();
        // The reply comes before the process ends; within 1500 ms a due alarm starts MainActivity.
        assertEquals("restartApp -> true\nprocess ended", one(s.play(HOST + "restartApp")));
        assertEquals("activity started .MainActivity", one(s.play("wait 1500")));
    }

    @Test
    public void customerDisplayFollowsPresentationScreen() throws Exception {
        Session s = new Session();
        String start = HOST + "displayStart {\"server\":\"S7\",\"posNo\":\"02\"}";
        // A presentation display must exist before displayStart shows anything; the first one gets
        // id 1.
        s.play("display");
        assertTrue(one(s.play(start)).endsWith("customer display customerDisplayMain [--display, --server=S7, --pos-no=02] on display 1"));
        assertEquals("displayInfo -> {\"want\":true,\"showing\":true,\"display\":\"Customer screen\",\"width\":1280,\"height\":800}", one(s.play(HOST + "displayInfo")));
        assertEquals("display removed 1\ncustomer display finished", one(s.play("display remove")));
        assertEquals("displayInfo -> {\"want\":true,\"showing\":false,\"display\":null,\"width\":null,\"height\":null}", one(s.play(HOST + "displayInfo")));
        // With no screen left, displayStart answers false, yet plugging in display 2 starts the
        // customer display by itself.
        assertEquals("displayStart -> false", one(s.play(start)));
        assertTrue(one(s.play("display")).endsWith("--pos-no=02] on display 2"));
        assertEquals("displayStart -> true", one(s.play(start)));
        // Changing posNo finishes the shown display and starts a new one with --pos-no=03.
        assertTrue(one(s.play(HOST + "displayStart {\"server\":\"S7\",\"posNo\":\"03\"}")).matches("(?s)displayStart -> true\ncustomer display finished\n.*--pos-no=03.*"));
        assertEquals("displayStop -> true\ncustomer display finished", one(s.play(HOST + "displayStop")));
    }

    @Test
    public void paymentCallsReturnResultsAndErrors() throws Exception {
        Session s = new Session();
        // An empty map fails with INVALID_ARGS; once the payment package is installed, the call
        // starts it with the extras, and result 9200 0 comes back as result_code 0 with those
        // extras.
        assertEquals("call -> error INVALID_ARGS data required", one(s.play("call kr.pelnolia.might_pos/niceand call {}")));
        s.play("install kr.co.kisvan.andagent");
        assertTrue(one(s.play("call kr.pelnolia.might_pos/kisand call {\"extras\":{\"amt\":5}}")).contains("pkg=kr.co.kisvan.andagent amt=5"));
        assertEquals("call -> {\"result_code\":0,\"extras\":{\"r\":\"cancel\"}}", one(s.play("result 9200 0 {\"r\":\"cancel\"}")));
    }

    @Test
    public void usbTestPrintsToPermittedPrinter() throws Exception {
        Session s = new Session();
        // Attaches a permitted device; usbPermit for another vendor:product pair answers false,
        // and usbTest on "usb" reports 25 bytes written.
        s.play("usb /dev/bus/usb/001/002 04b8 0202 7 permit");
        assertEquals("usbPermit -> false", one(s.play(HOST + "usbPermit {\"spec\":\"usb:1111:2222\"}")));
        assertEquals("usbTest -> {\"ok\":true,\"bytes\":25}", one(s.play(HOST + "usbTest {\"spec\":\"usb\"}")));
    }

    @Test
    public void videoViewReportsStartedEndedAndErrors() throws Exception {
        Session s = new Session();
        String view = "view kr.pelnolia.might_pos/video ";
        // a.mp4 lasts 1500 ms; bad.mp4 fails with what 1 and extra -1004.
        s.play("media /v/a.mp4 1500");
        s.play("media /v/bad.mp4 0 1 -1004");
        assertTrue(one(s.play(view + "{\"path\":\"/v/a.mp4\",\"loop\":false}")).contains("video_0 started 1500"));
        // With loop false the view sends "ended" to Dart within 2 s; without a loop field no event
        // appears.
        assertEquals("to dart kr.pelnolia.might_pos/video_0 ended null", one(s.play("wait 2000")));
        assertTrue(one(s.play(view + "{\"path\":\"/v/a.mp4\"}")).contains("video_1 started 1500"));
        assertEquals("", one(s.play("wait 2000")));
        assertTrue(one(s.play(view + "{}")).contains("video_2 error \"no_path\""));
        // A view with no path reports "no_path", and the failing file reports its pair, the slash
        // escaped by the codec.
        assertTrue(one(s.play(view + "{\"path\":\"/v/bad.mp4\"}")).contains("video_3 error \"1\\/-1004\""));
    }

    @Test
    public void installChecksApkThenReportsSessionStatusAndRelaunches() throws Exception {
        Session s = new Session();
        String installer = "call kr.pelnolia.might_pos/installer ";
        String apk = new java.io.File(System.getProperty("java.io.tmpdir"), "might_pos_update.apk").getPath();
        // Writes "apk-1" to a temporary APK path.
        s.play("file " + apk + " apk-1");
        assertEquals("install -> error INVALID_ARGS apkPath required", one(s.play(installer + "install {}")));
        assertEquals("install -> error SHA_MISMATCH downloaded file is damaged", one(s.play(installer + "install {\"apkPath\":\"" + apk + "\",\"sha256\":\"00\"}")));
        // The digest the app accepts for that content; "00" is rejected as damaged.
        String sha = "A6DB8CA9B5F981919088EA02317D39B81B31C7EB867565E6972BD3E16CCEEC19";
        assertEquals("install -> true", one(s.play(installer + "install {\"apkPath\":\"" + apk + "\",\"sha256\":\"" + sha + "\"}")));
        // Reports the committed session as succeeded, which lastInstallStatus then shows as status
        // 0.
        s.play("session ok");
        assertEquals("lastInstallStatus -> {\"status\":0,\"message\":\"INSTALL_SUCCEEDED\"}", one(s.play(installer + "lastInstallStatus")));
        s.play("owner");
        // As device owner the app reports silent install and relaunch, and the package-replaced
        // broadcast starts MainActivity.
        assertTrue(one(s.play(installer + "updateCaps")).contains("\"owner\":true,\"self_installer\":false,\"install_perm\":false,\"silent\":true,\"relaunch\":true"));
        assertTrue(one(s.play("broadcast android.intent.action.MY_PACKAGE_REPLACED")).contains("activity started android.intent.action.MAIN .MainActivity"));
    }

    @Test
    public void ttsSpeaksTextAndPlaysPcmBeforeSpeaking() throws Exception {
        Session s = new Session();
        String tts = "call kr.pelnolia.might_pos/tts ";
        // Rate 1.5 is spoken as given and volume 80 becomes 0.8; blank text speaks nothing.
        assertEquals("speak -> null\ntts spoke 안녕 rate=1.5 volume=0.8 queue=0", one(s.play(tts + "speak {\"text\":\"안녕\",\"rate\":1.5,\"volume\":80}")));
        assertEquals("speak -> null", one(s.play(tts + "speak {\"text\":\" \"}")));
        // The 8 PCM bytes play at 8000 Hz before the text is spoken, with volume 50 as 0.5 and
        // queue mode 1.
        assertEquals("speakPcm -> null\naudio played 8 bytes at 8000 Hz\ntts spoke 끝 rate=1.0 volume=0.5 queue=1",
                one(s.play(tts + "speakPcm {\"pcm\":\"b64:AAECAwQFBgc=\",\"sampleRate\":8000,\"volume\":50,\"text\":\"끝\"}")));
        assertEquals("stop -> notImplemented", one(s.play(tts + "stop")));
    }

    @Test
    public void breadCameraCropsRotatesTunesAndStops() throws Exception {
        Session s = new Session();
        // Before any camera device is attached the status is "none" and closed.
        assertTrue(one(s.play(HOST + "breadCamStatus")).contains("\"state\":\"none\",\"error\":\"\",\"open\":false"));
        s.play("usb /dev/bus/usb/001/003 1234 0001 14 permit");
        s.play(HOST + "breadCamCfg {\"rot\":90,\"area\":[0.1,0.2,0.5,0.25,0]}");
        // With rotation 90 and the given area, side 200 yields 75x200 and big yields 120x320.
        assertTrue(one(s.play(HOST + "breadCamFrame {\"side\":200,\"q\":70}")).endsWith("image 75x200"));
        assertTrue(one(s.play(HOST + "breadCamFrame {\"big\":true}")).endsWith("image 120x320"));
        s.play(HOST + "breadCamTune {\"op\":\"focus\",\"value\":42}");
        assertTrue(one(s.play(HOST + "breadCamStatus")).contains("\"open\":true,\"size\":\"640x480\",\"rot\":90,\"crop\":true,\"focus\":42"));
        s.play(HOST + "breadCamStop");
        assertTrue(one(s.play(HOST + "breadCamStatus")).contains("\"open\":false"));
        // With rot 45 and a three-value area, a big frame comes back at the full 640x480.
        s.play(HOST + "breadCamCfg {\"rot\":45,\"area\":[0.1,0.2,0.5]}");
        assertTrue(one(s.play(HOST + "breadCamFrame {\"big\":true}")).endsWith("image 640x480"));
    }
}
