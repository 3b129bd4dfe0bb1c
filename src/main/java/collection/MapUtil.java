/*
 * Map helpers: a map built from key/value pairs in their order, and the capacity a hash map needs
 * to hold a given number of entries without growing.
 */
package collection;

import app.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class MapUtil {
    private MapUtil() {
    }

    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
