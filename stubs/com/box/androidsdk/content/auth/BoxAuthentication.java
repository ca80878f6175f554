// Stand-in for the Box SDK sign-in service (not served; no Box account can be reached): not signed in unless a test hands a token.
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxSession;

public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();
    private static BoxAuthenticationInfo testSignIn;
    private static String testUserId;

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    /** Test hook: the next sign-in without stored tokens succeeds as this user with these tokens. */
    public static synchronized void setTestSignIn(String userId, String accessToken, String refreshToken) {
        testUserId = userId;
        testSignIn = new BoxAuthenticationInfo();
        testSignIn.setAccessToken(accessToken);
        testSignIn.setRefreshToken(refreshToken);
    }

    /** Takes the test sign-in, if any: returns its user id and copies its tokens into info. */
    public static synchronized String takeTestSignIn(BoxAuthenticationInfo info) {
        if (testSignIn == null) {
            return null;
        }
        info.setAccessToken(testSignIn.accessToken());
        info.setRefreshToken(testSignIn.refreshToken());
        testSignIn = null;
        return testUserId;
    }

    public void logout(BoxSession session) {
        session.getAuthInfo().setAccessToken(null);
        session.getAuthInfo().setRefreshToken(null);
    }

    public static class BoxAuthenticationInfo {
        private String accessToken;
        private String refreshToken;

        public String accessToken() {
            return accessToken;
        }

        public String refreshToken() {
            return refreshToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }
}
