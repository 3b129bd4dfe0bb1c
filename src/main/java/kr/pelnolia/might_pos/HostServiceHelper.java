/*
 * Host service helpers: starting PosHostService in the foreground, finding it among the running
 * services, and the AES key in the Android keystore that protects the stored API key.
 */
package kr.pelnolia.might_pos;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class HostServiceHelper {
    private static final String KEY_ALIAS = "pos_host_auth";

    private HostServiceHelper() {
    }

    /**
     * Android requires the started service to call startForeground shortly after, or the app is
     * stopped.
     */
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, PosHostService.class));
    }

    /** The running PosHostService of this app, or null when it is not running. */
    public static ActivityManager.RunningServiceInfo runningService(Context context) {
        // On API 26 and later getRunningServices returns only the caller's own services; both
        // class and package are still compared, and the first match is returned.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service != null && PosHostService.class.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return info;
            }
        }
        return null;
    }

    public static SecretKey secretKey() throws KeyStoreException, CertificateException, IOException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);
        // An existing key under the alias is reused, because a new key could not decrypt the
        // api_key already stored with the old one.
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // The 256-bit AES key is generated inside the keystore for GCM without padding, for both
        // encryption and decryption; Rules.loadConfig reads a 12-byte IV prefix and a 128-bit tag
        // with it.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
