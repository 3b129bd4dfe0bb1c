/*
 * Stand-in for the Flutter engine's standard method codec, with JSON as its wire form: decodes
 * arguments into maps, lists, strings, numbers and booleans, and encodes replies (byte arrays as
 * their length and first bytes in hex, since Dart would get a Uint8List).
 */
package messaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SettingsRegistry {
    public static final SettingsRegistry instance = new SettingsRegistry();

    public Object decode(String json) throws Exception {
        if (json == null || json.trim().isEmpty()) return null;
        return unwrap(new JSONTokener(json).nextValue());
    }

    private Object unwrap(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) list.add(unwrap(array.get(index)));
            return list;
        }
        if (value == JSONObject.NULL) return null;
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        return value;
    }

    public String encode(Object value) {
        if (value == null) return "null";
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder head = new StringBuilder();
            for (int index = 0; index < Math.min(4, bytes.length); index++) head.append(String.format("%02x", bytes[index]));
            return "{\"bytes\":" + bytes.length + ",\"head\":\"" + head + "\"}";
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                // Each key becomes a JSON string here, so an int key 1 is written as "1".
                // Flutter's standard codec keeps each key's own type.
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(encode(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Iterable) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Iterable<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(encode(item));
            }
            return out.append(']').toString();
        }
        // Any other object is written here as its toString(), unchecked. Flutter's standard codec
        // throws IllegalArgumentException for a type it does not support.
        return String.valueOf(value);
    }
}
