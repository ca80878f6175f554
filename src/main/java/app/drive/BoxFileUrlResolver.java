/*
 * Subclasses the Box file API so the storage provider can call its download-URL builder when it
 * resolves a direct link to a file.
 */
package app.drive;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.models.BoxSession;

class BoxFileUrlResolver extends BoxApiFile {
    final BoxStorageProvider provider;

    BoxFileUrlResolver(BoxStorageProvider provider, BoxSession session) {
        super(session);
        this.provider = provider;
    }

    final String resolveDownloadUrl(String id) {
        return super.getFileDownloadUrl(id);
    }
}
