// Stand-in for the Box SDK (not served): the folder calls (see BoxRequest for the REST shape).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.util.Collections;

public class BoxRequestsFolder {
    public static class GetFolderItems extends BoxRequest<BoxIteratorItems> {
        public GetFolderItems(BoxSession session, String id) {
            super(session, "GET", "folders/" + id + "/items");
        }

        public GetFolderItems setFields(String... fields) {
            query.put("fields", String.join(",", fields));
            return this;
        }

        @Override
        public BoxIteratorItems send() throws BoxException {
            return new BoxIteratorItems(sendForJson(null));
        }
    }

    public static class UpdateFolder extends BoxRequest<BoxFolder> {
        public UpdateFolder(BoxSession session, String id) {
            super(session, "PUT", "folders/" + id);
        }

        public UpdateFolder setName(String name) {
            field("name", name);
            return this;
        }

        public UpdateFolder setParentId(String parentId) {
            field("parent", new org.json.JSONObject(Collections.singletonMap("id", parentId)));
            return this;
        }

        @Override
        public BoxFolder send() throws BoxException {
            return new BoxFolder(sendForJson(null));
        }
    }

    public static class CreateFolder extends BoxRequest<BoxFolder> {
        public CreateFolder(BoxSession session, String parentId, String name) {
            super(session, "POST", "folders");
            field("name", name);
            field("parent", new org.json.JSONObject(Collections.singletonMap("id", parentId)));
        }

        @Override
        public BoxFolder send() throws BoxException {
            return new BoxFolder(sendForJson(null));
        }
    }

    public static class DeleteFolder extends BoxRequest<Void> {
        public DeleteFolder(BoxSession session, String id) {
            super(session, "DELETE", "folders/" + id);
        }

        public DeleteFolder setRecursive(boolean recursive) {
            query.put("recursive", String.valueOf(recursive));
            return this;
        }

        @Override
        public Void send() throws BoxException {
            execute(null).close();
            return null;
        }
    }
}
