/*
 * Stand-in for Google Identity's BeginSignInRequest (Google sign-in can't be had here).
 */
package com.google.android.gms.auth.api.identity;

public final class BeginSignInRequest {
}
