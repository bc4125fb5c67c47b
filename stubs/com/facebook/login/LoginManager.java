// Stand-in for the Facebook Login SDK (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Login answers on the main thread: with the account from the system property standin.signin.uid
 * (token "fb-" + uid), or a cancel when the run set up no account.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        final String uid = System.getProperty("standin.signin.uid");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (uid == null || uid.isEmpty()) {
                target.onCancel();
            } else {
                target.onSuccess(new LoginResult(new AccessToken("fb-" + uid, uid)));
            }
        });
    }

    public void logOut() {
    }
}
