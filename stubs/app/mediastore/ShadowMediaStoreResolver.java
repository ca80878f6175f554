// Stands for Android's media index (MediaStore, the host's provider of authority "media"), which Robolectric lacks: every ContentResolver gets a provider that answers MediaStore queries from the files on the emulated external storage.
package app.mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowMediaStoreResolver extends ShadowContentResolver {

    public ShadowMediaStoreResolver() {
        registerProviderInternal(MediaStore.AUTHORITY, new MediaIndex());
    }

    /**
     * Each query builds a table of the files now on storage and in the public folders (hidden ones
     * and the apps' private Android/data and Android/obb left out, as the media scanner does) and
     * runs the caller's projection, selection and order on it. The collection in the URI (images, audio, video;
     * file and others: all) restricts the media type.
     */
    public static class MediaIndex extends ContentProvider {
        /** Indexed by media type: MEDIA_TYPE_IMAGE 1, _AUDIO 2, _VIDEO 3. */
        private static final List<String> COLLECTIONS = Arrays.asList("file", "images", "audio", "video");
        /** Indexed as on a device also where they lie outside the external storage folder; a file is listed once. */
        private static final String[] PUBLIC_FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOCUMENTS};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            String where = selection;
            int mediaType = COLLECTIONS.indexOf(uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "");
            if (mediaType > 0) {
                where = "media_type=?" + (selection == null ? "" : " AND (" + selection + ")");
                args.add(String.valueOf(mediaType));
            }
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
                        + " _size INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER)");
                add(db, Environment.getExternalStorageDirectory());
                for (String type : PUBLIC_FOLDERS) {
                    add(db, Environment.getExternalStoragePublicDirectory(type));
                }
                try (Cursor rows = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder)) {
                    MatrixCursor result = new MatrixCursor(rows.getColumnNames());
                    while (rows.moveToNext()) {
                        Object[] row = new Object[rows.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
                        }
                        result.addRow(row);
                    }
                    return result;
                }
            }
        }

        private static void add(SQLiteDatabase db, File dir) {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            Arrays.sort(children);
            for (File f : children) {
                if (f.getName().startsWith(".") || f.getPath().matches(".*/Android/(data|obb)")) {
                    continue;
                }
                if (f.isDirectory()) {
                    add(db, f);
                    continue;
                }
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(f.getName()).toLowerCase());
                int type = mime == null ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                        : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                        : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
                ContentValues values = new ContentValues();
                values.put("_data", f.getPath());
                values.put("_display_name", f.getName());
                values.put("title", FilenameUtils.getBaseName(f.getName()));
                values.put("_size", f.length());
                values.put("date_modified", f.lastModified() / 1000);
                values.put("mime_type", mime);
                values.put("media_type", type);
                db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        /** The scanner's insert of a file already on storage: the URI of its row, or null. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try (Cursor row = query(uri, new String[]{"_id"}, "_data=?", new String[]{values.getAsString("_data")}, null)) {
                return row.moveToFirst() ? ContentUris.withAppendedId(uri, row.getLong(0)) : null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
