// Stand-in for the Box SDK (not served): a file entry.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

public class BoxFile extends BoxItem {
    public BoxFile(ByteDecoder json) {
        super(json);
    }
}
