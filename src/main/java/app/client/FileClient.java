package app.client;

import android.graphics.Bitmap;

import com.alrinex.fileexplorer.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * One storage (local, network or cloud) as the rest of the app sees it. The Result2 methods run
 * on the calling thread; listContents, createFolder6, delete3 and renameAsync run in the
 * background and report to the Handler2.
 */
public interface FileClient {

    /** Receives search hits. match may replace an item or drop it by returning null. */
    interface ListCallback {
        boolean isCancelled();

        void onResult(List<Metadata> items);

        Metadata match(Metadata item);
    }

    /** Receives the bytes of a file chunk by chunk; a null chunk ends it, false stops it. */
    interface DataListener {
        boolean onData(byte[] chunk);
    }

    Result2<Metadata> getRoot();

    Result2<List<Metadata>> listFiles(Metadata folder);

    Result2<Metadata> createFolder(Metadata parent, String name);

    Result2<Void> createFile(Metadata parent, String name);

    Result2<Void> rename(Metadata item, String newName);

    Result2<Void> move(List<Metadata> items, Metadata destFolder);

    Result2<Void> deleteFiles(List<Metadata> items);

    Result2<Void> download(Metadata remote, Metadata local, ProgressListener2 listener);

    Result2<Metadata> upload(Metadata local, Metadata remoteFolder, ProgressListener2 listener);

    Result2<Bitmap> getThumbnail2(Metadata item);

    Result2<String> getShareUrl(Metadata item);

    InputStream openStream2(Metadata item) throws IOException;

    Result2<Void> search2(Metadata folder, String query, Set<String> visitedPaths, ListCallback callback);

    boolean resumeDownload(Metadata item, long offset, DataListener listener);

    boolean needsUpdate(Metadata remote, Metadata local);

    void listContents(Metadata folder);

    void createFolder6(Metadata parent, String name);

    void delete3(List<Metadata> items);

    void renameAsync(Metadata item, String newName);

    void setHandler(Handler2 handler);

    Handler2 getHandler();

    void cancel();

    boolean isCancelled();

    void setCancelled(boolean cancelled);

    void setRecursive2(boolean recursive);
}
