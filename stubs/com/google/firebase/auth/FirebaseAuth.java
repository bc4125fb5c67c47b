// Stand-in for Firebase Auth (not available): signs in the account the run sets up (system properties standin.signin.*).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signing in with a credential gives the account from the system properties standin.signin.uid, .name
 * and .email; without a uid (or without a credential token) the task fails.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = System.getProperty("standin.signin.uid");
        if (uid == null || uid.isEmpty() || credential == null || credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalStateException("sign-in refused"));
        }
        currentUser = new FirebaseUser(uid, credential.provider,
                System.getProperty("standin.signin.name"), System.getProperty("standin.signin.email"));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
