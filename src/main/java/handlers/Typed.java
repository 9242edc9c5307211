/*
 * Lets a handler report its type label as a string.
 */
package handlers;

public interface Typed {
    public String getType();
}
