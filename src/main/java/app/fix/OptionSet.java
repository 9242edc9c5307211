/*
 * Keeps a set of option id strings with value equality and hashing, so two sets holding the same
 * ids are equal. merge folds in another set's ids, and joinValues renders them prefixed by colons
 * in the set's iteration order, which is not a fixed order.
 */
package app.fix;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OptionSet {
	/**
	 * The shared EMPTY instance ignores add and addAll so it stays empty; merge skips it outright.
	 */
	public static final OptionSet EMPTY = new OptionSet() {
		@Override
		public void add(String optionId) {
		}

		@Override
		public void addAll(Collection<String> optionIds) {
		}
	};

	private Set<String> values = new HashSet<>();

	public OptionSet() {
	}

	public OptionSet(String... optionIds) {
		values.addAll(Arrays.asList(optionIds));
	}

	public void add(String optionId) {
		values.add(optionId);
	}

	public void addAll(Collection<String> optionIds) {
		values.addAll(optionIds);
	}

	public void merge(OptionSet that) {
		if (that != null && that != EMPTY) {
			addAll(that.values);
		}
	}

	public String joinValues() {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			// For example {"x","y"} gives ":x:y" or ":y:x"; an empty set gives "".
			builder.append(":").append(value);
		}
		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OptionSet)) {
			return false;
		}
		return values.equals(((OptionSet) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
