/*
 * Supplies an alias that KeyStoreAccessor matches to fail one entry lookup.
 */
package com.ib.keystore;

public interface AliasProvider {
    String getAlias();
}
