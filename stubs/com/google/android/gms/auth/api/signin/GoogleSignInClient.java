// Stand-in for Google Sign-In (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "standin.google.SIGN_IN";

    GoogleSignInClient() {
    }

    /** An intent the host hands back in onActivityResult; GoogleSignIn reads the account from the run's setting. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
