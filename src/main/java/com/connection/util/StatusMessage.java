/*
 * An immutable pair of code and text; equals and hashCode both use the two fields.
 */
package com.connection.util;

public class StatusMessage {
    private final int code;
    private final String text;

    public int getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    public StatusMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }

    @Override
    public int hashCode() {
        // XORs the code with the text's hash, using 0 for null text, so equal messages hash alike.
        return this.code ^ (this.text == null ? 0 : this.text.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so a StatusMessage never equals a ServerResponse.
        // Subclass fields such as retryable are not compared.
        return obj != null && getClass() == obj.getClass() && this.code == ((StatusMessage) obj).code && BaseUtils.areEqual(this.text, ((StatusMessage) obj).text);
    }
}
