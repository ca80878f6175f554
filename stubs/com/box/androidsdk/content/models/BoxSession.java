// Stand-in for the Box SDK (not served): a user's session holding its tokens.
package com.box.androidsdk.content.models;

import android.content.Context;

import app.drive.CloudServer;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.BoxResponse;

import java.util.UUID;

public class BoxSession {
    private final BoxAuthentication.BoxAuthenticationInfo authInfo = new BoxAuthentication.BoxAuthenticationInfo();
    private volatile String userId;

    public BoxSession(Context context) {
        this(context, null);
    }

    public BoxSession(Context context, String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Succeeds, on a background thread, when the session holds an access token or the running cloud
     * stand-in signs its account in; otherwise reports that nobody is signed in.
     */
    public void authenticate(Context context, final BoxFutureTask.OnCompletedListener<BoxSession> listener) {
        new Thread(() -> {
            CloudServer cloud = CloudServer.running;
            if ((authInfo.accessToken() == null || authInfo.accessToken().isEmpty()) && cloud != null) {
                authInfo.setAccessToken(cloud.signIn(cloud.user));
                authInfo.setRefreshToken(UUID.randomUUID().toString());
                userId = CloudServer.accountId(cloud.user);
            }
            boolean signedIn = authInfo.accessToken() != null && !authInfo.accessToken().isEmpty();
            if (listener != null) {
                listener.onCompleted(signedIn ? new BoxResponse<>(this, null)
                        : new BoxResponse<BoxSession>(null, new BoxException("Not signed in", 401)));
            }
        }, "box-auth").start();
    }
}
