package com.connection.util;

import java.util.StringTokenizer;

/**
 * Splits a string at any of the characters of the delimiter set; runs of delimiters give no empty
 * tokens.
 */
public class CharSetTokenizer extends StringTokenizer {
    public CharSetTokenizer(String text, String delimiters) {
        super(text, delimiters);
    }
}
