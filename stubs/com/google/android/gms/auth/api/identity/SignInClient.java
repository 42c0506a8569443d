/*
 * Stand-in for Google Identity's SignInClient (Google sign-in can't be had here): no sign-in sheet
 * can be shown, so every request ends as cancelled, with an ApiException of status CANCELED.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }
}
