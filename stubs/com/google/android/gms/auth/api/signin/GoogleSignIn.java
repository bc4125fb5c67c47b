// Stand-in for Google Sign-In (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account from the system property standin.signin.uid, or a failed task when the run set up none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String uid = System.getProperty("standin.signin.uid");
        if (uid == null || uid.isEmpty()) {
            return Tasks.forException(new IllegalStateException("no account"));
        }
        return Tasks.forResult(new GoogleSignInAccount(uid, "google-" + uid,
                System.getProperty("standin.signin.name"), System.getProperty("standin.signin.email")));
    }
}
