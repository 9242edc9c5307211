/*
 * Single-method source that returns a value of type T.
 */
package app.core;

public interface Provider<T> {
    public T get();
}
