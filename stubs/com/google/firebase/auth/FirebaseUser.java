// Stand-in for Firebase Auth (not available): signs in the account the run sets up (system properties standin.signin.*).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String provider, String name, String email) {
        this.uid = uid;
        // entry 0 is the firebase account itself, entry 1 the provider signed in with
        this.providerData = Arrays.asList(new UserInfo("firebase", name, email), new UserInfo(provider, name, email));
    }

    public String getUid() {
        return uid;
    }

    public List<UserInfo> getProviderData() {
        return providerData;
    }

    public String getDisplayName() {
        return providerData.get(1).getDisplayName();
    }

    public String getEmail() {
        return providerData.get(1).getEmail();
    }

    /** The id token the user server accepts for this account. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("idtoken-" + uid));
    }
}
