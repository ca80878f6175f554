// Stand-in for the Box SDK (not served): builds the file calls of a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile {
    protected final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    protected String getFileDownloadUrl(String id) {
        return BoxRequest.url("files/" + id + "/content");
    }

    public BoxRequestsFile.GetFileInfo getInfoRequest(String id) {
        return new BoxRequestsFile.GetFileInfo(session, id);
    }

    public BoxRequestsFile.UpdateFile getUpdateRequest(String id) {
        return new BoxRequestsFile.UpdateFile(session, id);
    }

    public BoxRequestsFile.DeleteFile getDeleteRequest(String id) {
        return new BoxRequestsFile.DeleteFile(session, id);
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream out, String id) {
        return new BoxRequestsFile.DownloadFile(session, out, id);
    }

    public BoxRequestsFile.DownloadThumbnail getDownloadThumbnailRequest(File target, String id) {
        return new BoxRequestsFile.DownloadThumbnail(session, target, id);
    }

    public BoxRequestsFile.UploadFile getUploadRequest(InputStream in, String name, String parentId) {
        return new BoxRequestsFile.UploadFile(session, in, name, parentId);
    }

    public BoxRequestsFile.UploadNewVersion getUploadNewVersionRequest(InputStream in, String id) {
        return new BoxRequestsFile.UploadNewVersion(session, in, id);
    }
}
