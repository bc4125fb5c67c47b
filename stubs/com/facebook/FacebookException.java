// Stand-in for the Facebook Login SDK (not available): hands over the account the run sets up (system properties standin.signin.*).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
