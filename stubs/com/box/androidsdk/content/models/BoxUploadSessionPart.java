// Stand-in for the Box SDK (not served): one part of a chunked upload session.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

public class BoxUploadSessionPart extends BoxJsonObject {
    public BoxUploadSessionPart(ByteDecoder json) {
        super(json);
    }
}
