// Stand-in for Firebase Auth (not available): signs in the account the run sets up (system properties standin.signin.*).
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
