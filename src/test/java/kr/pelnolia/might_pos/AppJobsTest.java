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
    private static final String HOST = "call kr.pelnolia.might_pos/host ";
    private static final String KIOSK = "call kr.pelnolia.might_pos/kiosk ";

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
    }

    @Test
    public void setAuthStoresEncryptedKeyAndRejectsBlank() throws Exception {
        Session s = new Session();
        s.play(HOST + "setAuth {\"storeCode\":\" ab1 \",\"apiKey\":\"key\",\"serverUrl\":\"u\"}");
        String stored = s.activity.getSharedPreferences("pos_host_auth", 0).getString("api_key", "");
        assertTrue(!stored.isEmpty() && !stored.contains("key"));
        assertEquals("key", support.Rules.loadConfig(s.activity).apiKey);
        assertTrue(one(s.play(HOST + "auth")).contains("\"storeCode\":\"AB1\""));
        assertTrue(one(s.play(HOST + "status")).contains("hasApiKey\\\":true"));
        assertEquals("setAuth -> error ARGS storeCode/apiKey required", one(s.play(HOST + "setAuth {\"storeCode\":\"\",\"apiKey\":\"k\"}")));
    }

    @Test
    public void kioskAnswersEditionBatteryAndLock() throws Exception {
        Session s = new Session();
        assertEquals("edition -> \"pos\"", one(s.play(KIOSK + "edition")));
        s.play("battery 150");
        assertEquals("battery -> -1", one(s.play(KIOSK + "battery")));
        s.play(KIOSK + "setAutostart {\"enabled\":true}");
        assertEquals("getAutostart -> true", one(s.play(KIOSK + "getAutostart")));
        assertEquals("isDeviceOwner -> false", one(s.play(KIOSK + "isDeviceOwner")));
        s.play("owner");
        assertEquals("isDeviceOwner -> true", one(s.play(KIOSK + "isDeviceOwner")));
        s.play(KIOSK + "lock true");
        s.play("pause");
        assertTrue(one(s.play("wait 600")).contains("activity started .MainActivity"));
    }

    @Test
    public void paymentCallsReturnResultsAndErrors() throws Exception {
        Session s = new Session();
        assertEquals("call -> error INVALID_ARGS data required", one(s.play("call kr.pelnolia.might_pos/niceand call {}")));
        s.play("install kr.co.kisvan.andagent");
        assertTrue(one(s.play("call kr.pelnolia.might_pos/kisand call {\"extras\":{\"amt\":5}}")).contains("pkg=kr.co.kisvan.andagent amt=5"));
        assertEquals("call -> {\"result_code\":0,\"extras\":{\"r\":\"cancel\"}}", one(s.play("result 9200 0 {\"r\":\"cancel\"}")));
    }

    @Test
    public void usbTestPrintsToPermittedPrinter() throws Exception {
        Session s = new Session();
        s.play("usb /dev/bus/usb/001/002 04b8 0202 7 permit");
        assertEquals("usbPermit -> false", one(s.play(HOST + "usbPermit {\"spec\":\"usb:1111:2222\"}")));
        assertEquals("usbTest -> {\"ok\":true,\"bytes\":25}", one(s.play(HOST + "usbTest {\"spec\":\"usb\"}")));
    }

    @Test
    public void videoViewWithoutPathReportsError() throws Exception {
        Session s = new Session();
        assertTrue(one(s.play("view kr.pelnolia.might_pos/video {}")).contains("video_0 error \"no_path\""));
    }

    @Test
    public void installChecksArguments() throws Exception {
        Session s = new Session();
        assertEquals("install -> error INVALID_ARGS apkPath required", one(s.play("call kr.pelnolia.might_pos/installer install {}")));
    }
}
