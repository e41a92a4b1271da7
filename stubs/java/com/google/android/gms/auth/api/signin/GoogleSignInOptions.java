package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Sign-In's options (a sign-in service, not rebuilt here): the scopes asked for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(new Scope("https://www.googleapis.com/auth/games_lite"));

    private final Scope[] mScopes;

    private GoogleSignInOptions(Scope... scopes) {
        mScopes = scopes;
    }

    public Scope[] getScopeArray() {
        return mScopes.clone();
    }
}
