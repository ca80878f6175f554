/*
 * Binds a list of playlists to list-view rows, each showing a title and the thumbnail of the
 * playlist's first item. Row taps and menu-button taps go to a listener along with the row
 * position. setPlaylists must be called before the list view asks for the count, and setListener
 * before any tap, because neither path checks for null. The list is held by reference, so callers
 * that change it must call notifyDataSetChanged themselves.
 */
package app.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.client.MetadataHelper;
import app.prefs.AppHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    private final Context context;
    private List<Playlist> playlists;
    private PlaylistClickListener listener;

    public interface PlaylistClickListener {
        void onItemClick(View view, int position);

        void onItemMenuClick(View view, int position);
    }

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    private void onRowClick(int position, View v) {
        listener.onItemClick(v, position);
    }

    private void onMoreClick(int position, View v) {
        listener.onItemMenuClick(v, position);
    }

    /**
     * Shows the cached thumbnail only when the local file exists and was modified after the item's
     * metadata time. Otherwise, or if decoding returns null, the view keeps the empty drawable
     * that getView just set. Any exception from the lookup or decode is logged and leaves the row
     * without an image.
     */
    private void loadThumbnail(PlaylistItem playlistItem, ImageView imageView) {
        // Try to display the image if the cached thumbnail is newer than the playlist item metadata
        final ServerInfo serverInfo = playlistItem.getServer();
        final Metadata metadata = playlistItem.getMetadata();
        try {
            Metadata cloneMd = MetadataHelper.getThumbnailMetadata(context, metadata, serverInfo);
            final File localFile = new File(cloneMd.getPath());
            if (localFile.exists() && localFile.lastModified() > metadata.getModifiedTime()) {
                // Decode the file to an Image
                Bitmap bm = AppHelper.decodeBitmap(cloneMd.getPath());
                if (bm != null) {
                    imageView.setImageBitmap(bm);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    public void setListener(PlaylistClickListener listener) {
        this.listener = listener;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the playlist's own id, not from its position.
        return playlists.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(StringIds.playlistRowLayout, parent, false);
        }

        // Get the playlist for this row
        final Playlist playlist = playlists.get(position);

        // Set the title
        TextView titleView = convertView.findViewById(ViewIds2.titleView);
        // The now-playing playlist shows a fixed resource title instead of its stored title.
        if (playlist.isNowPlaying()) {
            titleView.setText(ResourceIdsPrimary.nowPlayingTitle);
        } else {
            titleView.setText(playlist.getTitle());
        }

        // Set the thumbnail
        ImageView thumbnailView = convertView.findViewById(ViewIds2.thumbnailView);
        // Rows are recycled through convertView, and loadThumbnail sets an image only on success.
        // Clearing first keeps a previous row's thumbnail from showing here.
        thumbnailView.setImageDrawable(null);
        // An empty playlist gets no thumbnail.
        if (playlist.getItems().size() > 0) {
            PlaylistItem playlistItem = playlist.getItems().get(0);
            loadThumbnail(playlistItem, thumbnailView);
        }

        // Bind to click
        convertView.setOnClickListener((View v) -> onRowClick(position, v));

        // Bind to more
        ImageButton moreButton = convertView.findViewById(ViewIds2.moreButton);
        moreButton.setOnClickListener((View v) -> onMoreClick(position, v));

        // done
        return convertView;
    }
}
