// Stand-in for the Box SDK (not served): the file calls (see BoxRequest for the REST shape).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;

public class BoxRequestsFile {
    public static class GetFileInfo extends BoxRequest<BoxFile> {
        public GetFileInfo(BoxSession session, String id) {
            super(session, "GET", "files/" + id);
        }

        @Override
        public BoxFile send() throws BoxException {
            return new BoxFile(sendForJson(null));
        }
    }

    public static class UpdateFile extends BoxRequest<BoxFile> {
        public UpdateFile(BoxSession session, String id) {
            super(session, "PUT", "files/" + id);
        }

        public UpdateFile setName(String name) {
            field("name", name);
            return this;
        }

        public UpdateFile setParentId(String parentId) {
            field("parent", new org.json.JSONObject(Collections.singletonMap("id", parentId)));
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return new BoxFile(sendForJson(null));
        }
    }

    public static class DeleteFile extends BoxRequest<Void> {
        public DeleteFile(BoxSession session, String id) {
            super(session, "DELETE", "files/" + id);
        }

        @Override
        public Void send() throws BoxException {
            execute(null).close();
            return null;
        }
    }

    public static class DownloadFile extends BoxRequest<Void> {
        private final OutputStream out;

        public DownloadFile(BoxSession session, OutputStream out, String id) {
            super(session, "GET", "files/" + id + "/content");
            this.out = out;
        }

        @Override
        public Void send() throws BoxException {
            download(out);
            return null;
        }
    }

    public static class DownloadThumbnail extends BoxRequest<Void> {
        private final File target;

        public DownloadThumbnail(BoxSession session, File target, String id) {
            super(session, "GET", "files/" + id + "/thumbnail.png");
            this.target = target;
        }

        public DownloadThumbnail setMaxHeight(int height) {
            query.put("max_height", String.valueOf(height));
            return this;
        }

        public DownloadThumbnail setMaxWidth(int width) {
            query.put("max_width", String.valueOf(width));
            return this;
        }

        @Override
        public Void send() throws BoxException {
            try {
                download(new FileOutputStream(target));
            } catch (IOException e) {
                throw new BoxException(e.getMessage(), e);
            }
            return null;
        }
    }

    public static class UploadFile extends BoxRequest<BoxFile> {
        private final InputStream in;

        public UploadFile(BoxSession session, InputStream in, String name, String parentId) {
            super(session, "POST", "files/content");
            this.in = in;
            query.put("parent_id", parentId);
            query.put("name", name);
        }

        public UploadFile setFileName(String name) {
            query.put("name", name);
            return this;
        }

        public UploadFile setModifiedDate(Date date) {
            query.put("content_modified_at", isoDate(date));
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return new BoxFile(sendForJson(streamBody(in)));
        }
    }

    public static class UploadNewVersion extends BoxRequest<BoxFile> {
        private final InputStream in;

        public UploadNewVersion(BoxSession session, InputStream in, String id) {
            super(session, "POST", "files/" + id + "/content");
            this.in = in;
        }

        public UploadNewVersion setModifiedDate(Date date) {
            query.put("content_modified_at", isoDate(date));
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return new BoxFile(sendForJson(streamBody(in)));
        }
    }
}
