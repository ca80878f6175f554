package app.common;

import com.alrinex.fileexplorer.R;

public final class ResourceIds {
    public static final int cancel = R.string.cancel;
    public static final int delete = R.string.delete;
    public static final int deletePlaylistConfirm = R.string.deletePlaylistConfirm;
    public static final int newPlaylist = R.string.newPlaylist;
    public static final int ok = R.string.ok;
    public static final int renamePlaylist = R.string.renamePlaylist;
}
