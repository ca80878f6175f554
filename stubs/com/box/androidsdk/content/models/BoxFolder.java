// Stand-in for the Box SDK (not served): a folder entry.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

public class BoxFolder extends BoxItem {
    public BoxFolder(ByteDecoder json) {
        super(json);
    }
}
