/*
 * Contract for a deferred value; SynchronizedLazyValue implements it with a one-time locked
 * computation.
 */
package core;

/** A value computed when it is first asked for. */
public interface LazyValue {
    Object get();
}
