package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DocumentStorageProvider on a granted document tree, served by a documents provider over a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class DocumentStorageProviderTest {

    @Test
    public void uploadReplacesAFileAndKeepsAFolderOfItsName() throws Exception {
        FolderDocuments.base = Files.createTempDirectory("docs").toFile();
        File root = new File(FolderDocuments.base, "root");
        new File(root, "notes").mkdirs();
        write(new File(root, "notes/keep.txt"), "keep");
        write(new File(root, "a.txt"), "old");
        Robolectric.buildContentProvider(FolderDocuments.class).create("docs");

        // as the storage picker's grant is kept and saved for the volume
        Context context = RuntimeEnvironment.getApplication();
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "root");
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ServerInfo server = new ServerInfo();
        server.setId("saf");
        server.setName("Card");
        server.setProtocol(StorageProtocol.ProtocolTypeExternalStorage);
        server.put("STORAGE_DOCUMENT_URI_HOST_KEY", "docs");
        server.put("STORAGE_DOCUMENT_URI_PATH_KEY", tree.getPath());
        FileClient client = MetadataHelper.getFileClient(context, server);
        Metadata top = client.getRoot().value;

        File local = Files.createTempDirectory("local").toFile();
        write(new File(local, "a.txt"), "new");
        write(new File(local, "notes"), "file");
        assertTrue(client.upload(Metadata.createLocal(new File(local, "a.txt").getPath(), false), top, null).success);
        assertEquals("new", new String(Files.readAllBytes(new File(root, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(client.upload(Metadata.createLocal(new File(local, "notes").getPath(), false), top, null).success);
        assertTrue(new File(root, "notes/keep.txt").exists());
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A documents provider over the files below base, each document named by its path there, in the
     * protocol DocumentsContract speaks; a taken name gets " (1)". It is a plain ContentProvider, as
     * Robolectric's resolver queries in the form that DocumentsProvider no longer takes.
     */
    public static class FolderDocuments extends ContentProvider {
        static File base;
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            String id = DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                for (String name : new File(base, id).list()) {
                    addRow(cursor, id + "/" + name);
                }
            } else {
                addRow(cursor, id);
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /** DocumentsContract.createDocument and deleteDocument, which pass the document's uri as "uri". */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                id += "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (new File(base, id).exists()) {
                    id += " (1)";
                }
                try {
                    new File(base, id).createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
            } else if ("android:deleteDocument".equals(method)) {
                FileUtils.deleteQuietly(new File(base, id));
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
