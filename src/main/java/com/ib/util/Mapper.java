/*
 * Maps a value to a result; Utils2.concatenate calls it with successive indexes.
 */
package com.ib.util;

public interface Mapper<V, R> {
    R apply(V value);

}
