/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): Google's account service
 * can't be had here. The sign-in intent is answered by the host as the account picker would,
 * with the account in the extras GoogleSignIn names. Only the members the project calls.
 */
package com.google.android.gms.auth.api.signin;


public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Ignored, unlike Play services, which then returns an ID token with the account.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
