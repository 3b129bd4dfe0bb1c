/*
 * Start-up rules shared by the activity and the host service: the device role kept in pos_prefs
 * ("main" unless set otherwise), starting the host for the main role, and the stored host credentials, whose API key is decrypted with the keystore key.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import app.channel.AuthConfig;
import kr.pelnolia.might_pos.HostServiceHelper;
import kotlin.text.Charsets;

public final class Rules {
    private Rules() {
    }

    public static boolean isMainRole(Context context) {
        return "main".equals(context.getSharedPreferences("pos_prefs", 0).getString("role", "main"));
    }

    public static void applyMainRole(Context context) {
        HostServiceHelper.start(context);
    }

    /** The saved credentials, or null when none are saved or the key cannot be decrypted. */
    public static AuthConfig loadConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pos_host_auth", 0);
        String storeCode = prefs.getString("store_code", "");
        String stored = prefs.getString("api_key", "");
        if (storeCode == null || storeCode.isEmpty() || stored == null || stored.isEmpty()) return null;
        try {
            byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, HostServiceHelper.secretKey(), new GCMParameterSpec(128, combined, 0, 12));
            String apiKey = new String(cipher.doFinal(Arrays.copyOfRange(combined, 12, combined.length)), Charsets.UTF_8);
            return new AuthConfig(storeCode, apiKey, prefs.getString("server_url", ""));
        } catch (Exception e) {
            return null;
        }
    }
}
