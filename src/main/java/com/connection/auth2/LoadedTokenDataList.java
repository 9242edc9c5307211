/*
 * Maps loaded tokens by their type, so each type holds at most one entry and adding another of the
 * same type replaces it. Helpers test for and fetch the TST (plain or PIN), soft and permanent
 * entries. There are also a copy without the soft token and a search driven by a Comparable.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LoadedTokenDataList extends HashMap<SessionTokenType, LoadedTokenData> {
public LoadedTokenDataList() {
}

public LoadedTokenDataList(LoadedTokenData data) {
	this.put(data.getMethod(), data);
}

public LoadedTokenDataList(List<LoadedTokenData> list) {
	for (LoadedTokenData data : list) {
		this.put(data.getMethod(), data);
	}
}

public LoadedTokenDataList(LoadedTokenDataList list) {
	this.putAll(list);
}

public boolean hasTst() {
	// Either TST variant counts as having a TST.
	return get(SessionTokenType.TST_TOKEN) != null || get(SessionTokenType.TST_PIN_TOKEN) != null;
}

public boolean hasTstWithoutSoft() {
	return hasTst() && !hasSoft();
}

public boolean hasSoft() {
	return getSoftToken() != null;
}

public LoadedTokenData getSoftToken() {
	return get(SessionTokenType.SOFT_TOKEN);
}

public boolean hasPerm() {
	return get(SessionTokenType.PERM_TOKEN) != null;
}

public LoadedTokenData getTstToken() {
	// TST_TOKEN wins over TST_PIN_TOKEN when both are present.
	LoadedTokenData data = get(SessionTokenType.TST_TOKEN);
	if (data == null) {
		data = get(SessionTokenType.TST_PIN_TOKEN);
	}
	return data;
}

public LoadedTokenDataList copyWithoutSoft() {
	// Copies the map, sharing its entries, then drops the soft entry; this list keeps its own.
	LoadedTokenDataList copy = new LoadedTokenDataList(this);
	copy.remove(SessionTokenType.SOFT_TOKEN);
	return copy;
}

public void removePerm() {
	remove(SessionTokenType.PERM_TOKEN);
}

public LoadedTokenData getPermToken() {
	return get(SessionTokenType.PERM_TOKEN);
}

/**
 * Returns the first value whose compareTo gives 0, in HashMap iteration order, or null if none
 * does.
 */
public LoadedTokenData find(Comparable<LoadedTokenData> comparable) {
	for (LoadedTokenData tokenData : this.values()) {
		if (comparable.compareTo(tokenData) == 0) {
			return tokenData;
		}
	}
	return null;
}

public LoadedTokenData findByType(final SessionTokenType type) {
	return find(new Comparable() {
		@Override public int compareTo(Object o) {
			return rank((LoadedTokenData) o);
		}

		public int rank(LoadedTokenData data) {
			// Gives 0 for the same type, and also for a different type with an equal type id,
			// because Integer.compare then returns 0 as well.
			return data.getMethod() == type ? 0 : Integer.compare(data.getMethod().getTypeId(), type.getTypeId());
		}
	});
}

public void add(LoadedTokenData data) {
	this.put(data.getMethod(), data);
}

public LoadedTokenData first() {
	// Picks whichever entry HashMap iteration yields first, or null when the map is empty.
	LoadedTokenData first = null;
	Iterator<LoadedTokenData> iterator = this.values().iterator();
	if (iterator.hasNext()) {
		first = iterator.next();
	}
	return first;
}

@Override public String toString() {
	return "LoadedTokenDataList hasTST:" + this.hasTst() + " hasPST:" + this.hasPerm();
}
}
