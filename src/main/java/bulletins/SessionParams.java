/*
 * Holds session parameters as string tags mapped to string values, with booleans stored as FIX
 * flags through FixTag. The full constructor fills the standard tags, and toFixArray turns every
 * entry into a FixField for sending.
 */
package bulletins;

import app.core.AppLog;
import app.core.NetworkIdentity;
import com.connection.fix.FixField;
import messages.fields.FixTag;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionParams {

    /**
     * Shared across all instances: when false, the full constructor leaves out the "l" tag.
     */
    public static boolean includeLocale = true;

    /**
     * Hashtable rejects null keys and values, so every put needs non-null arguments.
     */
    private final Hashtable params = new Hashtable();

    public SessionParams() {
    }

    public SessionParams(Boolean frozen, Boolean fxp, Boolean pfxo, String ct, String tm, String l, boolean disableNativeUi, String ipv) {
        putBoolean("frozen", frozen);
        putBoolean("fxp", fxp);
        putBoolean("pfxo", pfxo);
        putString("timezone", ct);
        putString("ct", tm);
        if (includeLocale && AppLog.isNotEmpty(l))
            putString("l", l);

        NetworkIdentity i = NetworkIdentity.getInstance();
        // A rooted network identity adds the tag "b" with the value "d".
        if (i != null && i.isRooted()) {
                this.putString("b", "d");
            }

        putBoolean("c", disableNativeUi);
        putString("ipv", ipv);
    }

    public boolean hasFrozen () {
        return params.containsKey("frozen");
    }

    public boolean hasFxp() {
        return params.containsKey("fxp");
    }

    public boolean hasPfxo() {
        return params.containsKey("pfxo");
    }

    public boolean hasIpv() {
        return params.containsKey("ipv");
    }

    public void putBoolean(String tag, Boolean value) {
        params.put(tag, FixTag.toFlag(value));
    }


    public void putString(String tag, String value) {
        params.put(tag, value);
    }

    public String getString(String tag) {
        return (String) params.get(tag);
    }

    public boolean getBooleanOrFalse(String tag) {
        return getBoolean(tag, false);
    }

    /**
     * An absent tag gives defaultVal; a present one is decoded with FixTag.fromFlag.
     */
    public boolean getBoolean(String tag, boolean defaultVal) {
        String v = (String) params.get(tag);
        return v != null ? FixTag.fromFlag(v).booleanValue() : defaultVal;
    }

    /**
     * The array has one FixField per entry, in Hashtable enumeration order.
     */
    public FixField[] toFixArray() {
        FixField[] r = new FixField[params.size()];
        Enumeration keys = params.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            String tag = (String) keys.nextElement();
            String v = (String) params.get(tag);
            r[i++] = new FixField(tag, v);
        }
        return r;
    }
}
