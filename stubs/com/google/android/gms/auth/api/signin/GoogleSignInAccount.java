/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): Google's account service
 * can't be had here. The sign-in intent is answered by the host as the account picker would,
 * with the account in the extras GoogleSignIn names. Only the members the project calls.
 */
package com.google.android.gms.auth.api.signin;


import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}