/*
 * List views of arrays.
 */
package collection;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ListUtil {
    private ListUtil() {
    }

    public static <T> List<T> asList(T[] items) {
        return ArraysKt.asList(items);
    }

    public static <T> List<T> listOf(T[] items) {
        return ArraysKt.asList(items);
    }
}
