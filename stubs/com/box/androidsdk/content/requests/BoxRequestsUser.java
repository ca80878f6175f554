// Stand-in for the Box SDK (not served): the current-user call (see BoxRequest for the REST shape).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

public class BoxRequestsUser {
    public static class GetUserInfo extends BoxRequest<BoxUser> {
        public GetUserInfo(BoxSession session) {
            super(session, "GET", "users/me");
        }

        @Override
        public BoxUser send() throws BoxException {
            return new BoxUser(sendForJson(null));
        }
    }
}
