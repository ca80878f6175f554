// Stand-in for the Box SDK sign-in service (not served; no Box account can be reached): sessions sign in at the cloud stand-in (see BoxSession).
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxSession;

public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();

    public static BoxAuthentication getInstance() {
        return INSTANCE;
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
