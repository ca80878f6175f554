/*
 * Turns a permissions JSON object, whose keys are permission names and whose values are booleans,
 * into an EnumSet of BoxItem.Permission. getPermissions holds all the logic, and the constructors
 * only defer to BoxJsonObject.
 */
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

import java.util.EnumSet;

public class BoxPermission extends BoxJsonObject {

    public BoxPermission() {
        super();
    }

    public BoxPermission(ByteDecoder decoder) {
        super(decoder);
    }

    /**
     * Package-private, so only code in this package reads the set.
     */
    EnumSet<BoxItem.Permission> getPermissions() {
        EnumSet<BoxItem.Permission> permissions = EnumSet.noneOf(BoxItem.Permission.class);

        // Each property key is compared with the string form of nine permission constants, e.g. a
        // download key set to true and an upload key set to false give only CAN_DOWNLOAD.
        for (String key : this.getPropertiesKeySet()) {

            Boolean value = this.getPropertyAsBoolean(key);
            // A null or false value is skipped, so only a true value grants a permission.
            if (value == null || !value) continue;

            if (key.equals(BoxItem.Permission.CAN_DOWNLOAD.toString())) {
                permissions.add(BoxItem.Permission.CAN_DOWNLOAD);
            } else if (key.equals(BoxItem.Permission.CAN_UPLOAD.toString())) {
                permissions.add(BoxItem.Permission.CAN_UPLOAD);
            } else if (key.equals(BoxItem.Permission.CAN_RENAME.toString())) {
                permissions.add(BoxItem.Permission.CAN_RENAME);
            } else if (key.equals(BoxItem.Permission.CAN_DELETE.toString())) {
                permissions.add(BoxItem.Permission.CAN_DELETE);
            } else if (key.equals(BoxItem.Permission.CAN_SHARE.toString())) {
                permissions.add(BoxItem.Permission.CAN_SHARE);
            } else if (key.equals(BoxItem.Permission.CAN_SET_SHARE_ACCESS.toString())) {
                permissions.add(BoxItem.Permission.CAN_SET_SHARE_ACCESS);
            } else if (key.equals(BoxItem.Permission.CAN_PREVIEW.toString())) {
                permissions.add(BoxItem.Permission.CAN_PREVIEW);
            } else if (key.equals(BoxItem.Permission.CAN_COMMENT.toString())) {
                permissions.add(BoxItem.Permission.CAN_COMMENT);
            } else if (key.equals(BoxItem.Permission.CAN_INVITE_COLLABORATOR.toString())) {
                // Keys that match none of the listed constants are ignored, and an object without
                // true entries gives an empty set.
                permissions.add(BoxItem.Permission.CAN_INVITE_COLLABORATOR);
            }
        }

        return  permissions;
    }
}
