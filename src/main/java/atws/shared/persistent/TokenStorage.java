/*
 * Holds a login token as the first item of an encrypting item list and converts it to and from a
 * list of string fields for the superclass. storeToken replaces the list with one token and then
 * runs the owner's onChange callback, which SharedPersistentStorage uses to write the store to
 * preferences. updateTimestamp and clearToken rebuild the current token with a new time or with
 * empty source data and store it, logging instead of throwing on an Exception.
 */
package atws.shared.persistent;

import android.util.Base64;

import app.core.AppLog;
import app.core.PrefixedLogger;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.SessionTokenType;

import atws.shared.app.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenStorage extends EncryptingPersistentStorage {

    /**
     * Supplied by the owner and run after every store so the list is persisted.
     */
    private final Runnable onChange;
    private final String key;
    private final PrefixedLogger logger;

    @Override
    protected List toFields(Object obj) {
        return tokenToList((LoadedTokenData) obj);
    }

    @Override
    protected Object fromFields(List fields) {
        return listToToken(fields);
    }

    public LoadedTokenData getToken() {
        return getItems().size() > 0 ? (LoadedTokenData) getItems().get(0) : null;
    }

    @Override
    protected String getDataName() {
        return key;
    }

    TokenStorage(String prefix, Runnable onChange) {
        this.onChange = onChange;
        // The same text serves as the data name for the superclass and as the log prefix.
        key = "STR " + prefix;
        logger = new PrefixedLogger(key);
    }

    /**
     * Fields in order: decrypted data, type id, Base64 source bytes (blank when there is no
     * source), time and flags. An unset time or unset flags are written as "0". listToToken reads
     * the same positions.
     */
    protected List<String> tokenToList(LoadedTokenData token) {
        if (token == null) {
            return Collections.emptyList();
        } else {
            List<String> fields = new ArrayList<>();
            fields.add(token.getDecryptedData());
            fields.add(String.valueOf(token.getMethod().getTypeId()));
            fields.add(token.getSource().isEmpty() ? "" : Base64.encodeToString(token.getSource().getData(), Base64.DEFAULT));
            fields.add(AppLog.isUnsetLong(token.getTime()) ? "0" : String.valueOf(token.getTime()));
            fields.add(AppLog.isUnsetLong(token.getFlags()) ? "0" : String.valueOf(token.getFlags()));
            return fields;
        }
    }
    
    /**
     * A null or empty list gives a token with no type. A type id that is not a number, such as a
     * blank field, is logged and leaves the method null.
     */
    protected LoadedTokenData listToToken(List<String> list) {
        if (list == null || list.size() == 0) {
            return LoadedTokenData.of((SessionTokenType) null);
        } else {
            String stringData = list.get(0);
            String typeStr = list.get(1);
            String encodedByteData = list.get(2);
            String timeStr = list.get(3);
            // The fifth field is optional, so a four-field list still loads, with flags set to 0.
            String flags = list.size() > 4 ? list.get(4) : null;
            SessionTokenType method = null;
            try {
                method = SessionTokenType.fromTypeId(Integer.valueOf(typeStr));
            } catch (NumberFormatException e) {
                logger.logFatal("Failed to decode token type:" + typeStr);
            }
            // Empty data gives an empty token that keeps only the method, and the remaining fields
            // are ignored.
            if (AppLog.isEmpty(stringData)) {
                return LoadedTokenData.of(method);
            } else {
                long time = AppLog.isEmpty(timeStr) ? 0 : Long.valueOf(timeStr);
                final byte[] byteData = AppLog.isEmpty(encodedByteData) ? new byte[0] : Base64.decode(encodedByteData, Base64.DEFAULT);
                long flagsLong = AppLog.isEmpty(flags) ? 0 : Long.valueOf(flags);
                return new LoadedTokenData(stringData, new ByteData(byteData, ByteData.DataLocation.STORAGE), method, time, flagsLong);
            }
        }
    }

    /**
     * The source must be located in STORAGE. Otherwise an IllegalAccessError is thrown; because it
     * is an Error, the catch in storeTokenSafely does not absorb it.
     */
    public void storeToken(LoadedTokenData token) {
        if(token.getSource().getLocation() != ByteData.DataLocation.STORAGE) {
            throw new IllegalAccessError("Attempt to store non encrypted data!");
        }
        
        getItems().clear();
        getItems().add(token);
        saveAndNotify();
    }

    public void updateTimestamp(long timestamp) {
        LoadedTokenData token = getToken();
        if (token == null) {
            logger.logFatal("Attempt to set timestamp while data is null!");
        } else {
            // Keeps the data, source and method, and replaces only the time.
            storeTokenSafely(
                    new LoadedTokenData(token.getDecryptedData(), token.getSource(), token.getMethod(), timestamp),
                    "Failed to update timestamp!");
        }
    }

    private void storeTokenSafely(LoadedTokenData token, String errorMessage) {
        try {
            storeToken(token);
        } catch (Exception e) {
            logger.logError(errorMessage, e);
        }
    }

    public void clearToken() {
        clearTokenValue(getToken());
    }

    protected void clearTokenValue(LoadedTokenData originalToken) {
        if(originalToken == null) {
            return;
        }
        
        // Keeps the decrypted data and the method but stores ByteData.EMPTY as the source and 0 as
        // the time, so getTokenName still returns the data afterwards.
        storeTokenSafely(
                new LoadedTokenData(
                        originalToken.getDecryptedData(), 
                        ByteData.EMPTY, 
                        originalToken.getMethod(),        
                        0), 
                "Failed to clear token data!");
    }

    public String getTokenName() {
        LoadedTokenData token = getToken();
        return token == null ? null : token.getDecryptedData();
    }

    /**
     * Valid means a token exists, is not empty, and has non-empty source bytes.
     */
    public boolean isTokenValid() {
        LoadedTokenData token = getToken();
        return token != null && !token.isEmpty() && !token.getSource().isEmpty();
    }

    /**
     * The callback runs first. The token is logged only in demo mode or when auth logging is
     * enabled.
     */
    public void saveAndNotify() {
        onChange.run();
        if (DeviceInfo.isDemoActive()|| AuthConfig.isLoggingEnabled()) {
            logger.logWithFlag("Saved: " + getToken(), true);
        }
    }
}
