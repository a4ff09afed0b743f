/*
 * Reads at most one element from any Iterable, through a new iterator on each call.
 */
package collections;

import java.util.Iterator;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** The first element in iteration order, or null when there is none. */
    public static <T> T firstOrNull(Iterable<T> items) {
        Iterator<T> it = items.iterator();
        // An empty iterable and one whose first element is null both give null, so a caller cannot
        // tell them apart.
        return it.hasNext() ? it.next() : null;
    }
}
