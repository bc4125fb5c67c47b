// Stand-in for the Facebook Login SDK (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
