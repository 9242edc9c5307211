/*
 * Single-method test that returns true or false for one value.
 */
package app.core;

public interface Predicate<T> {
    public boolean test(T t);
}
