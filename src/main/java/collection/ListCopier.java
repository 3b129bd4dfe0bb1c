/*
 * Size hint for copying an iterable: its size when it is a collection, else 10.
 */
package collection;

import kotlin.collections.CollectionsKt;

public final class ListCopier {
    private ListCopier() {
    }

    public static int collectionSizeOrDefault(Iterable iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
