/*
 * Reply path for one channel call from the UI: a success value, an error with code and message, or
 * not implemented.
 */
package channel;

/** Answers one channel call: exactly one of these is called. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
