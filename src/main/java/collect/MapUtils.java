/*
 * Sizes hash maps for a known entry count.
 */
package collect;

public final class MapUtils {
    private MapUtils() {}

    /** The initial capacity that holds n entries at the default load factor without a rehash. */
    public static int capacity(int n) {
        // Below 3 it adds one, so 2 gives 3; otherwise 12 gives 17 (12 / 0.75 = 16, plus 1).
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1.0f);
    }
}
