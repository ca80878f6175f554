// Stand-in for the Microsoft sign-in library MSAL (not served here): interactive sign-in request.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    private Activity activity;
    private List<String> scopes;
    private AuthenticationCallback callback;

    public AuthenticationCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private final AcquireTokenParameters params = new AcquireTokenParameters();

        public Builder startAuthorizationFromActivity(Activity activity) {
            params.activity = activity;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            params.scopes = scopes;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            params.callback = callback;
            return this;
        }

        public AcquireTokenParameters build() {
            return params;
        }
    }
}
