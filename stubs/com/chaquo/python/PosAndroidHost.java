/*
 * Stand-in for the Python module pos_android_host that the app runs under Chaquopy, rewritten in
 * Java from its callers. start(dataDir, storeCode, apiKey, serverUrl) records the credentials and
 * a running state; set_auth(dataDir, storeCode, apiKey, serverUrl) records the credentials;
 * status() reports them. State lives in JSON files under dataDir/pos_host, and the API key is
 * never written back out, only whether one is set.
 */
package com.chaquo.python;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class PosAndroidHost {
    private static String dataDir;

    Object call(String name, Object[] args) {
        try {
            switch (name) {
                case "start":
                    writeAuth(args);
                    JSONObject state = new JSONObject().put("state", "running").put("started_at", System.currentTimeMillis());
                    write("state.json", state);
                    return new JSONObject().put("ok", true).put("state", "running");
                case "set_auth":
                    JSONObject auth = writeAuth(args);
                    return new JSONObject().put("ok", true).put("storeCode", auth.getString("storeCode"));
                case "status":
                    return status();
                default:
                    throw new PyException("AttributeError: module 'pos_android_host' has no attribute '" + name + "'");
            }
        } catch (IOException | JSONException e) {
            throw new PyException(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private JSONObject writeAuth(Object[] args) throws IOException, JSONException {
        if (args.length != 4) throw new PyException("TypeError: expected 4 arguments, got " + args.length);
        dataDir = String.valueOf(args[0]);
        JSONObject auth = new JSONObject()
                .put("storeCode", String.valueOf(args[1]))
                .put("hasApiKey", !String.valueOf(args[2]).isEmpty())
                .put("serverUrl", String.valueOf(args[3]));
        write("auth.json", auth);
        return auth;
    }

    private JSONObject status() throws IOException, JSONException {
        JSONObject out = new JSONObject().put("state", "idle");
        if (dataDir == null) return out;
        JSONObject state = read("state.json");
        if (state != null) out.put("state", state.getString("state")).put("started_at", state.getLong("started_at"));
        JSONObject auth = read("auth.json");
        if (auth != null) {
            out.put("storeCode", auth.getString("storeCode")).put("hasApiKey", auth.getBoolean("hasApiKey"))
                    .put("serverUrl", auth.getString("serverUrl"));
        }
        return out;
    }

    private static void write(String fileName, JSONObject value) throws IOException {
        File dir = new File(dataDir, "pos_host");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Files.write(new File(dir, fileName).toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject read(String fileName) throws IOException, JSONException {
        File file = new File(new File(dataDir, "pos_host"), fileName);
        if (!file.isFile()) return null;
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
