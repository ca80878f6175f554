// Stand-in for the Box SDK (not served): builds the user call of a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsUser;

public class BoxApiUser {
    private final BoxSession session;

    public BoxApiUser(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsUser.GetUserInfo getCurrentUserInfoRequest() {
        return new BoxRequestsUser.GetUserInfo(session);
    }
}
