/*
 * Carries a method name and its argument map from the UI into the handler, which reads the
 * arguments by key.
 */
package platform;

import java.util.Map;

/** A method call that the UI sends on the channel, with its named arguments. */
public final class PlatformCall {
    public final String method;
    public final Map<String, Object> arguments;

    public PlatformCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has none. */
    public Object argument(String key) {
        // The map may be null, as the tests pass for calls without arguments; a missing key and a
        // key mapped to null both give null.
        return arguments == null ? null : arguments.get(key);
    }
}
