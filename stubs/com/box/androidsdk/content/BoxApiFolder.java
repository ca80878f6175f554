// Stand-in for the Box SDK (not served): builds the folder calls of a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

public class BoxApiFolder {
    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFolder.GetFolderItems getItemsRequest(String id) {
        return new BoxRequestsFolder.GetFolderItems(session, id);
    }

    public BoxRequestsFolder.UpdateFolder getUpdateRequest(String id) {
        return new BoxRequestsFolder.UpdateFolder(session, id);
    }

    public BoxRequestsFolder.CreateFolder getCreateRequest(String parentId, String name) {
        return new BoxRequestsFolder.CreateFolder(session, parentId, name);
    }

    public BoxRequestsFolder.DeleteFolder getDeleteRequest(String id) {
        return new BoxRequestsFolder.DeleteFolder(session, id);
    }
}
