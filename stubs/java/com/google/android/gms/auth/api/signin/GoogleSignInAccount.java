package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a signed-in Google account (a sign-in service, not rebuilt here): the scopes it
 * was granted.
 */
public class GoogleSignInAccount {
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(Scope[] scopes) {
        grantedScopes = new HashSet<>(Arrays.asList(scopes));
    }
}
