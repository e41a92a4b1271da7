package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt here): nobody is signed in until a
 * client signs in.
 */
public class GoogleSignIn {
    static GoogleSignInAccount sLastSignedInAccount;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.grantedScopes.contains(scope)) {
                return false;
            }
        }
        return true;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
