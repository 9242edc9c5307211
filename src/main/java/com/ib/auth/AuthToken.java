/*
 * Holds a second-factor token id made of a number, an optional subtype and an optional letter
 * suffix, plus a display name looked up once at construction. parse splits text such as "5.2a"
 * into these parts and toTokenId joins them back. equals and hashCode use only the three id parts,
 * never the display name.
 */
package com.ib.auth;

import android.util.Log;

import com.ib.util.Utils2;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class AuthToken implements Serializable {
    /**
     * None of these constructors validate the combination of their input parameters
     */
    private final int token;
    private final int tokenSubtype;
    private final String suffix;
    private final String displayName;

    /**
     * Token 0 skips the name lookup, so EMPTY always has an empty display name.
     */
    public static final AuthToken EMPTY = new AuthToken(0, 0, "", Collections.<String,String>emptyMap());
    public static final AuthToken TOKEN_A = new AuthToken(5, 2, "a", Collections.<String,String>emptyMap());
    public static final AuthToken TOKEN_I = new AuthToken(5, 2, "i", Collections.<String, String>emptyMap());

    public int getToken() {
        return token;
    }

    public int getTokenSubtype() {
        return tokenSubtype;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static AuthToken parse(String token, Map<String, String> displayNames) {
        int pointInd = token.indexOf(".");
        String stringToken = (pointInd > -1) ? token.substring(0, pointInd) : token;
        String stringSubtoken = (pointInd > -1) ? token.substring(pointInd + 1) : "";
        String suffix = null;
        // Splits where a digit is followed by a non-digit, e.g. "2a" becomes ["2", "a"]; a subtype
        // with no letters stays one part and suffix stays null.
        String[] subtokenParts = stringSubtoken.split("(?<=\\d)(?=\\D)");
        if (subtokenParts.length > 1) {
            stringSubtoken = subtokenParts[0];
            suffix = subtokenParts[1];
        }
        // Trace for "5.2a": token 5, subtype 2, suffix "a"; for "5" the subtype text is empty,
        // subtype becomes 0 and suffix is reset to "".
        int iToken = parseNumber(stringToken);
        int iSubtoken = Utils2.isNotEmpty((CharSequence) stringToken) ? parseNumber(stringSubtoken) : 0;
        // A zero or negative subtype discards any suffix, so parse never yields a suffix without a
        // positive subtype.
        if (iSubtoken <= 0) {
            suffix = "";
        }
        return new AuthToken(iToken, iSubtoken, suffix, displayNames);
    }

    public AuthToken(int theAuthToken, int theAuthTokenSubtype, String theSuffix, Map<String, String> displayNames) {
        this.token = theAuthToken;
        this.tokenSubtype = theAuthTokenSubtype;
        this.suffix = theSuffix;

        if (theAuthToken != 0 && !Utils2.isEmpty(displayNames)) {
            this.displayName = lookupDisplayName(theAuthToken, theAuthTokenSubtype, theSuffix, displayNames);
        } else {
            this.displayName = "";
        }
    }

    /**
     * Builds a key such as "5.2a" from the parts and returns "Unknown", with a logged warning,
     * when the map has no such key.
     */
    public static String lookupDisplayName(int token, int tokenSubtype, String suffix, Map<String, String> displayNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(token);
        if (!Utils2.isZeroOrMax(tokenSubtype)) {
            sb.append(".").append(tokenSubtype);
        }
        if (Utils2.isNotEmpty((CharSequence) suffix)) {
            sb.append(suffix);
        }
        String key = sb.toString();
        String result;
        if (displayNames.keySet().contains(key)) {
            result = displayNames.get(key);
        } else {
            String msg = String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", key);
            Log.w("atws", msg);
            result = "Unknown";
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof AuthToken)) {
            return false;
        } else {
            // displayName is left out, so tokens with the same id but different name maps compare
            // equal.
            AuthToken that = (AuthToken) obj;

            return this.token == that.token
                    && this.tokenSubtype == that.tokenSubtype
                    && Utils2.equalsNullSafe(this.suffix, that.suffix);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("token=").append(token);
        if (tokenSubtype != 0) {
            sb.append(", tokenSubtype=").append(tokenSubtype);
        }
        if (Utils2.isNotEmpty((CharSequence) suffix)) {
            sb.append(", suffix=").append(suffix);
        }
        return sb.toString();
    }

    @Override
    public int  hashCode() {
        // Sums the parts, skipping subtype 0 and an empty suffix, so equal tokens give equal
        // hashes.
        int hash = (Integer.valueOf(token)).hashCode();
        if (tokenSubtype != 0) {
            hash += (Integer.valueOf(tokenSubtype)).hashCode();
        }

        if (!Utils2.isEmpty((CharSequence) suffix)) {
            hash += suffix.hashCode();
        }

        return hash;
    }

    /**
     * Reverses parse for positive subtypes: (5, 2, "a") gives "5.2a", and (5, 0, "") gives "5".
     */
    public String toTokenId() {
        StringBuilder sb = new StringBuilder();
        sb.append(token);
        if (tokenSubtype != 0) {
            sb.append(".").append(tokenSubtype);
        }
        if (!Utils2.isEmpty((CharSequence) suffix)) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    public static int parseNumber(String numberString) {
        // Non-numeric text makes Integer.parseInt throw NumberFormatException, which parse passes
        // on to its caller.
        return Utils2.isEmpty((CharSequence) numberString) ? 0 : Integer.parseInt(numberString);
    }
}
