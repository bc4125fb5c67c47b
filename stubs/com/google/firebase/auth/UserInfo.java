// Stand-in for Firebase Auth (not available): signs in the account the run sets up (system properties standin.signin.*).
package com.google.firebase.auth;

public class UserInfo {
    private final String providerId;
    private final String displayName;
    private final String email;

    UserInfo(String providerId, String displayName, String email) {
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
