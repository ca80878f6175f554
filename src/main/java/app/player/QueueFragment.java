/*
 * Shows the lyrics file matching the current track as a scrolling list whose highlighted line
 * follows playback, and seeks the player when a line is tapped. loadQueue finds a sibling file
 * with the track's base name, fetching a local copy for remote servers, loads it with LyricsLoader
 * in a background task and hands the result to QueueAdapter. updateHighlight then takes the
 * playback time and moves the highlight. While a finger is down on the list, highlighting and
 * auto-scroll pause so they don't fight the user's own scrolling.
 */
package app.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.common.LayoutIds;
import app.common.StorageProtocol;
import app.common.ViewIds;
import app.lyrics.LyricLine;
import app.lyrics.Lyrics;
import app.lyrics.LyricsLoader;
import app.playlist.PlaylistItem;
import app.prefs.BackgroundTasks;
import app.promo.PurchaseHelper;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.ui.widget.CenterLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class QueueFragment extends Fragment implements QueueAdapter.OnItemClickListener, View.OnTouchListener {

  private QueueAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * Filtered file listings per folder, keyed by server id followed by the parent path; only
   * successful listings are stored.
   */
  private final Map<String, List<Metadata>> playlistCache = new HashMap<>();
  private Lyrics currentQueue;
  private int highlightedPosition = -1;
  private boolean touching;

  private Metadata findQueueTrack(PlaylistItem item) {
    ServerInfo server = item.getServer();
    Metadata trackMetadata = item.getMetadata();
    Metadata parent = trackMetadata.getParent();
    String key = server.getId() + parent.getPath();
    List<Metadata> list = playlistCache.get(key);
    // A failed listing leaves an empty list that is not cached, so no match is found this time and
    // the folder is listed again on the next call.
    if (list == null) {
      list = new ArrayList<>();

      Result2 r = MetadataHelper.getFileClient(getContext(), server).listFiles(parent);
      if (r.success) {
        for (Metadata m : (List<Metadata>) r.data) {
          if (Utils.isLrc(m.getName())) {
            list.add(m);
          }
        }
        playlistCache.put(key, list);
      }
    }

    // Matching ignores extensions: track song.mp3 matches a filtered file whose base name is also
    // song, and the first such file in listing order wins.
    String trackName = FilenameUtils.getBaseName(trackMetadata.getName());
    for (Metadata m : list) {
      String queueName = FilenameUtils.getBaseName(m.getName());
      if (queueName.equals(trackName)) {
        return m;
      }
    }
    return null;
  }

  @Override
  public void onItemClick(View view, int position) {
    if (currentQueue == null) {
      return;
    }
    List<LyricLine> lines = currentQueue.getLines();
    // Only lines can seek: the trailing adapter item lies past the line count and is ignored, as
    // are lines with a negative time.
    if (position < lines.size()) {
      LyricLine line = lines.get(position);
      long timeMs = line.getTime();
      if (timeMs >= 0) {
        FragmentActivity a = getActivity();
        if (a instanceof MusicPlayerActivity) {
          MusicPlayerActivity mp = (MusicPlayerActivity) a;
          mp.seekTo(timeMs);
        }
      }
    }
  }

  public void updateHighlight(long timeMs) {
    if (currentQueue == null) {
      return;
    }

    if (touching) {
      return;
    }

    List<LyricLine> lines = currentQueue.getLines();
    // Scans from the last line back to find the last timed line that started strictly before
    // timeMs, e.g. with times 0, 5000, 9000, a time of 6000 picks index 1 and exactly 5000 picks
    // index 0. If no line qualifies, the highlight is left as it is.
    for (int i = lines.size() - 1; i >= 0 ; i--) {
      LyricLine line = lines.get(i);
      if (line.getTime() < 0) {
        continue;
      }
      if (timeMs > line.getTime()) {
        // Same line as before, so the rebind and scroll that would otherwise run on every time
        // update are skipped.
        if (i == highlightedPosition) {
          return;
        }

        adapter.setCurrentPosition(i);
        recyclerView.smoothScrollToPosition(i);
        highlightedPosition = i;
        return;
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.music_fragment_queue, container, false);
    return view;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:
      touching = true;
      break;
    default:
      touching = false;
      break;
    }
    // Returning false leaves the event to the RecyclerView, so scrolling still works; any action
    // other than down or move clears the flag.
    return false;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = requireContext();
    
    adapter = new QueueAdapter(context);
    adapter.setItemClickListener(this);

    recyclerView = view.findViewById(ViewIds.viewQueueRecycler);
    CenterLayoutManager layoutManager = new CenterLayoutManager(context);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.setOnTouchListener(this);
  }

  public void clearQueue() {
    currentQueue = null;
    adapter.setQueue(null);
  }

  public void loadQueue(PlaylistItem item) {
    Context context = getContext();
    // Without an account-bound purchase the list is emptied and nothing is loaded.
    if (!PurchaseHelper.isAccountBound(context)) {
      clearQueue();
      return;
    }

    ServerInfo server = item.getServer();
    // Cleared up front so that if no matching file is found, onComplete gives the adapter null and
    // the empty-state item shows.
    currentQueue = null;

    BackgroundTasks.runTask(new BackgroundTasks.Callback() {
      @Override
      public void onComplete() {
        adapter.setQueue(currentQueue);
      }

      @Override
      public void runInBackground() {
        Metadata queue = findQueueTrack(item);
        if (queue != null) {
          String queuePath = null;
          // Local storage reads the file in place; other protocols download it only when
          // needsUpdate reports the local copy out of date, and use the local path only if that
          // file then exists.
          if (server.getProtocol() == StorageProtocol.ProtocolTypeLocal) {
            queuePath = queue.getPath();
          }
          else {
            Metadata local = MetadataHelper.getLocalMetadata(context, queue, server, false);
            FileClient fileClient = MetadataHelper.getFileClient(context, server);
            boolean needsDownload = fileClient.needsUpdate(queue, local);
            if (needsDownload) {
              fileClient.download(queue, local, null);
            }
            if (new File(local.getPath()).exists()) {
              queuePath = local.getPath();
            }
          }

          if (queuePath != null) {
            LyricsLoader loader = new LyricsLoader(context);
            currentQueue = loader.load(queuePath);
          }
        }
      }
    });
  }

}
