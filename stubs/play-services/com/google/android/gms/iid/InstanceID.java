// Stand-in for Google Play services' InstanceID, written for this app's calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The app instance's identity and its tokens. A token is made at random the first time it is
 * asked for a sender and scope, then kept in the app's SharedPreferences file "gms_instance_id",
 * so every later call gives the same token.
 */
public final class InstanceID {

    private static final String PREFS = "gms_instance_id";
    private static final String KEY_ID = "id";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /**
     * The token that lets authorizedEntity (the sender id) act on this instance within scope;
     * options are not used.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("a token needs a sender id and a scope");
        }
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = id() + ":" + randomHex(64);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token");
                }
            }
            return token;
        }
    }

    private String id() throws IOException {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomHex(16);
            if (!prefs.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("could not store the instance id");
            }
        }
        return id;
    }

    private static String randomHex(int digits) {
        byte[] bytes = new byte[digits / 2];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(digits);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
