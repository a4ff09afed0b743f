/*
 * Runnable that carries a callback and an outcome to another thread and answers it once when run.
 */
package ui;

import channel.ResultCallback;

/** Delivers an SDK task's outcome on the UI thread: tag 3 a result, tag 4 a throwable as an error. */
public final class UiResult implements Runnable {
    public final int tag;
    public final ResultCallback callback;
    public final Object value;

    public UiResult(int tag, ResultCallback callback, Object value) {
        this.tag = tag;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        if (tag == 4) {
            Throwable e = (Throwable) value;
            // The exception's simple class name becomes the code and its message the message;
            // IllegalStateException("boom") answers code IllegalStateException, message boom, with
            // null details.
            callback.error(e.getClass().getSimpleName(), e.getMessage(), null);
        } else {
            // Every tag other than 4, not only 3, is answered as success.
            callback.success(value);
        }
    }
}
