package com.ib.ibkey;

/**
 * A result that can be shown to the user: toText() gives its text, or null when there is nothing
 * to show (a valid input, no error).
 */
public interface Labeled
{
	String toText();
}
