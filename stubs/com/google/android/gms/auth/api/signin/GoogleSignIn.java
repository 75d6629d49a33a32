/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): Google's account service
 * can't be had here. The sign-in intent is answered by the host as the account picker would,
 * with the account in the extras GoogleSignIn names. Only the members the project calls.
 */
package com.google.android.gms.auth.api.signin;


import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    // The account picker's result extras.
    public static final String EXTRA_ID = "signin.id";
    public static final String EXTRA_DISPLAY_NAME = "signin.displayName";
    public static final String EXTRA_PHOTO_URL = "signin.photoUrl";
    // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Ignores both arguments, unlike Play services, whose client signs in as the options ask.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME),
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
