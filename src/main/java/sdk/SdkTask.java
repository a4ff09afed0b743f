/*
 * Single-method task returning any object, so a lambda can supply it.
 */
package sdk;

/** One native core call, run on the SDK thread; its result goes back to the UI. */
public interface SdkTask {
    Object execute();
}
