/*
 * Converts playlist data into media-session types: a list of playable browse entries for a whole
 * playlist, and a full metadata record for the current track built from a TrackInfo. Both key each
 * entry by the playlist item's id turned into a string, so a media id from either one can be
 * matched back to the same PlaylistItem.
 */
package app.player;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.alrinex.fileexplorer.Metadata;

import app.playlist.PlaylistItem;
import app.playlist.Playlist;

import java.util.ArrayList;
import java.util.List;

public class MediaItems {

  public static List<MediaBrowserCompat.MediaItem> toMediaItems(Playlist playlist) {
    List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

    for (PlaylistItem item : playlist.getItems()) {
      Metadata track = item.getMetadata();
      // Only the id and the file name go into this temporary metadata, and the browse entry's
      // description is then taken from it, so each entry carries just these two fields.
      MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(item.getItemId()))
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getName())
          .build();
      MediaBrowserCompat.MediaItem mi = new MediaBrowserCompat.MediaItem(
          meta.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
      list.add(mi);
    }

    return list;
  }

  public static MediaMetadataCompat buildMetadata(PlaylistItem item, TrackInfo trackInfo) {

    MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(item.getItemId()));
    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTitle());
    metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackInfo.getDuration());
    // Empty or null album and artist are left out rather than stored as blank keys, while title
    // and duration are always written, even when null or zero.
    if (!TextUtils.isEmpty(trackInfo.getAlbum())) {
      metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbum());
    }
    if (!TextUtils.isEmpty(trackInfo.getArtist())) {
      metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtist());
    }
    if (trackInfo.getAlbumArt() != null) {
      metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, trackInfo.getAlbumArt());
    }

    return metaBuilder.build();
  }

}
