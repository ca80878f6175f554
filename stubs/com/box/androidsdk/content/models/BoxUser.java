// Stand-in for the Box SDK (not served): a user account.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

public class BoxUser extends BoxJsonObject {
    public BoxUser(ByteDecoder json) {
        super(json);
    }

    public String getLogin() {
        return getPropertyAsString("login");
    }
}
