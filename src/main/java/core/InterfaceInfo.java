/*
 * Immutable pair of a counter name and its long value, both fixed at construction.
 */
package core;

/** One named counter of the reply to readStats. */
public final class InterfaceInfo {
    public final String name;
    public final long value;

    public InterfaceInfo(String name, long value) {
        this.name = name;
        this.value = value;
    }
}
