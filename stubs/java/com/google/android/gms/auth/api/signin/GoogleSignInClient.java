package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's client (a sign-in service, not rebuilt here): silent sign-in
 * always succeeds with a stand-in account that holds the scopes asked for.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = new GoogleSignInAccount(mOptions.getScopeArray());
        GoogleSignIn.sLastSignedInAccount = account;
        return Tasks.forResult(account);
    }
}
