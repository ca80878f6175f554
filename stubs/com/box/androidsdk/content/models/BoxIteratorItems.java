// Stand-in for the Box SDK (not served): a page of files and folders.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

public class BoxIteratorItems extends BoxIterator<BoxItem> {
    public BoxIteratorItems(ByteDecoder json) {
        super(json);
    }

    @Override
    protected BoxJsonObjectCreator<BoxItem> getObjectCreator() {
        return json -> {
            String type = json.optString("type");
            if ("file".equals(type)) {
                return new BoxFile(json);
            } else if ("folder".equals(type)) {
                return new BoxFolder(json);
            }
            return new BoxItem(json);
        };
    }
}
