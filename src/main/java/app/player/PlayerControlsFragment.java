/*
 * Shows the current track's art, title, artist and favorite state and handles the buttons under
 * the player. The host calls bindTrack for each new track; it keeps the PlaylistItem in
 * currentItem, which the favorite and add-to-playlist clicks act on, so those clicks do nothing
 * until a track is bound. The repeat button is passed on to the host activity, and the favorite
 * state is read from and written to FavoritesDatabase by the item's metadata and server.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.browse.FavoritesDatabase;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.ViewIds;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistPickerSheet;
import app.playlist.PlaylistsFragment;
import app.prefs.AppHelper;
import app.promo.PurchaseHelper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class PlayerControlsFragment extends Fragment {

  private PlaylistItem currentItem;

  /**
   * Adding to a playlist requires an account-bound purchase; otherwise the purchase dialog is
   * shown instead and the picker is not opened. The picker receives a one-item list holding just
   * this track.
   */
  private void showPlaylistPicker(PlaylistItem item) {
    Context context = requireContext();
    if (!PurchaseHelper.isAccountBound(context)) {
      PurchaseHelper.showPurchaseDialog(context, getParentFragmentManager());
      return;
    }
    List<PlaylistItem> list = new ArrayList<>();
    list.add(item);
    PlaylistPickerSheet fragment = new PlaylistPickerSheet(list);
    fragment.show(getParentFragmentManager(), "PlaylistPickerFragment");
  }

  /**
   * Reads the stored state first, then flips both icon and database entry: a favorite is removed
   * and shows the unfavorite icon, and a non-favorite is added and shows the favorite icon. A new
   * FavoritesDatabase is opened on each call.
   */
  private void toggleFavorite(ImageButton btn, PlaylistItem item) {
    Metadata metadata = item.getMetadata();
    ServerInfo server = item.getServer();
    FavoritesDatabase favoritesDb = new FavoritesDatabase(getContext());

    boolean isFavorite = favoritesDb.isFavorite(metadata, server);
    if (isFavorite) {
      btn.setImageResource(DrawableIds.btn_unfavorite);
      favoritesDb.removeFavorite(metadata, server);
    }
    else {
      btn.setImageResource(DrawableIds.btn_favorite);
      favoritesDb.addFavorite(metadata, server);
    }
  }

  private void onFavoriteClick(View v) {
    if (currentItem != null) {
      ImageButton btn = (ImageButton) v;
      toggleFavorite(btn, currentItem);
    }
  }

  private void onPlaylistsClick(View v) {
    PlaylistsFragment f = new PlaylistsFragment();
    f.show(getParentFragmentManager(), "PlaylistsFragment");
  }

  private void onAddClick(View v) {
    if (currentItem != null) {
      showPlaylistPicker(currentItem);
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.music_fragment_controls, container, false);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = requireContext();

    // Only acts when the host is a MusicPlayerActivity; in any other host the tap is ignored.
    ImageButton repeatButton = view.findViewById(ViewIds.viewRepeatButton);
    repeatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity a = PlayerControlsFragment.this.getActivity();
        if (a instanceof MusicPlayerActivity) {
          MusicPlayerActivity mp = (MusicPlayerActivity) a;
          mp.onClickRepeatButton(v);
        }
      }
    });

    ImageButton favoriteButton = view.findViewById(ViewIds.viewFavoriteButton);
    favoriteButton.setOnClickListener(v -> onFavoriteClick(v));

    ImageButton playlistsButton = view.findViewById(ViewIds.viewPlaylistsButton);
    playlistsButton.setOnClickListener(v -> onPlaylistsClick(v));

    ImageButton addButton = view.findViewById(ViewIds.viewAddButton);
    // On TVs and tablets the add button is hidden, though its click listener is still set.
    if (AppHelper.isTvOrTablet(context)) {
      addButton.setVisibility(View.GONE);
    }
    addButton.setOnClickListener(v -> onAddClick(v));
  }

  /**
   * currentItem is updated before the view check, so a track bound while no view exists is still
   * the target of later clicks, but its views are only refreshed on the next bindTrack with a view
   * present. Text and art come from the session metadata, while the favorite icon comes from the
   * database.
   */
  public void bindTrack(PlaylistItem item, MediaMetadataCompat metadata) {
    currentItem = item;

    View view = getView();
    if (view == null) {
      return;
    }

    Metadata m = item.getMetadata();
    ServerInfo server = item.getServer();
    FavoritesDatabase favoritesDb = new FavoritesDatabase(getContext());
    boolean isFavorite = favoritesDb.isFavorite(m, server);
    ImageButton favoriteButton = view.findViewById(ViewIds.viewFavoriteButton);
    if (isFavorite) {
      // Same icon mapping as toggleFavorite: btn_favorite means the track is stored as a favorite.
      favoriteButton.setImageResource(DrawableIds.btn_favorite);
    } else {
      favoriteButton.setImageResource(DrawableIds.btn_unfavorite);
    }

    ImageView albumArt = view.findViewById(ViewIds.viewAlbumArt);
    Bitmap bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    // Tracks whose metadata carries no art fall back to the generic info image, so the previous
    // track's art does not linger.
    if (bitmap != null) {
      albumArt.setImageBitmap(bitmap);
    } else {
      albumArt.setImageResource(DrawableIds.info_circle_256);
    }

    TextView title = view.findViewById(ViewIds.viewTitle);
    title.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

    TextView artist = view.findViewById(ViewIds.viewArtist);
    artist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
  }
}
