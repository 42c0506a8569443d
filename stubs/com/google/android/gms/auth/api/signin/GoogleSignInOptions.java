/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (Google sign-in can't be had here).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
}
