/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): Google's account service
 * can't be had here. The sign-in intent is answered by the host as the account picker would,
 * with the account in the extras GoogleSignIn names. Only the members the project calls.
 */
package com.google.android.gms.auth.api.signin;


import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * A bare action intent; Play services' intent carries the sign-in options.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
