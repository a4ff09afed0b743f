/*
 * Immutable pair of an interface name and a numeric index, separate from core.InterfaceInfo, which
 * holds a counter.
 */
package model;

/** A network's interface as NetworkTracker last saw it: its name and index (-1 when unknown). */
public final class InterfaceInfo {
    public final String name;
    public final int index;

    public InterfaceInfo(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
