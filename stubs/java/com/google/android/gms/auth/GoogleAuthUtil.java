// Stand-in for Google Play services' GoogleAuthUtil: the tokens of signed-in accounts, no server.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /** Stand-in wiring: the sign-in keeps the token of the account it signed in. */
    public static void keepToken(String accountName, String token) {
        sTokens.put(accountName, token);
    }

    /** The token kept for the account; IOException when there is none. */
    public static String getToken(Context context, Account account, String scope) throws IOException {
        final String token = sTokens.get(account.name);
        Log.i("StandIn", "GoogleAuthUtil.getToken " + account.name + " " + scope + ": " + (token != null ? "found" : "none"));
        if (token == null) {
            throw new IOException("No token for " + account.name);
        }
        return token;
    }
}
