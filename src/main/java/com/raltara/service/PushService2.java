package com.raltara.service;

import java.util.regex.Pattern;

/**
 * The forms of the push tokens: a push endpoint URL ("gcm://host@token") or a bare registration token.
 */
public class PushService2 {

    private static final Pattern ENDPOINT_URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s@/]+@\\S+");
    private static final Pattern REGISTRATION_TOKEN = Pattern.compile("[A-Za-z0-9_:\\-]+");

    /**
     * @return whether the id is already a push endpoint URL, scheme://host@token
     */
    public static boolean isValidUrl(String id) {
        return id != null && ENDPOINT_URL.matcher(id).matches();
    }

    /**
     * @return whether the token is already in the endpoint URL form
     */
    public static boolean isValidToken(String token) {
        return isValidUrl(token);
    }

    /**
     * @return whether a stored registration token cannot be used: it is not made of the token characters
     */
    public static boolean isInvalidToken(String token) {
        return token == null || !REGISTRATION_TOKEN.matcher(token).matches();
    }
}
