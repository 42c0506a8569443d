/*
 * Stand-in for Google Sign-In's GoogleSignInClient (Google sign-in can't be had here): its sign-in
 * intent names an action that nothing here handles, so no account ever comes back from it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
