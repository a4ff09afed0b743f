/*
 * Supplier whose work is picked by an int id fixed at construction; any id without a branch, here
 * every id but 2, throws IllegalStateException naming that id.
 */
package fn;

import com.pelbelor.limina.Aldadex;

import java.util.function.Supplier;

/** An initializer chosen by id: 2 loads the native library (Aldadex.createLib). */
public final class LambdaDispatcher implements Supplier<Object> {
    public final int id;

    public LambdaDispatcher(int id) {
        this.id = id;
    }

    @Override
    public Object get() {
        if (id == 2) return Aldadex.createLib();
        throw new IllegalStateException("no initializer " + id);
    }
}
