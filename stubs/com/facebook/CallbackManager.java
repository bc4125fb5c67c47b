// Stand-in for the Facebook Login SDK (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.facebook;

import android.content.Intent;

/** Holds the login callback registered with it; results are delivered by LoginManager itself. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
