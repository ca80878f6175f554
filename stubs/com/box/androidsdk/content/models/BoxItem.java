// Stand-in for the Box SDK (not served): a file or folder entry.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

import java.util.Date;
import java.util.Locale;

public class BoxItem extends BoxJsonObject {
    public enum Permission {
        CAN_DOWNLOAD, CAN_UPLOAD, CAN_RENAME, CAN_DELETE, CAN_SHARE, CAN_SET_SHARE_ACCESS,
        CAN_PREVIEW, CAN_COMMENT, CAN_INVITE_COLLABORATOR;

        /** The JSON key, e.g. "can_download". */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public BoxItem() {
        super();
    }

    public BoxItem(ByteDecoder json) {
        super(json);
    }

    public String getId() {
        return getPropertyAsString("id");
    }

    public String getType() {
        return getPropertyAsString("type");
    }

    public String getName() {
        return getPropertyAsString("name");
    }

    public Date getModifiedAt() {
        return getPropertyAsDate("modified_at");
    }

    public Long getSize() {
        return getPropertyAsLong("size");
    }
}
