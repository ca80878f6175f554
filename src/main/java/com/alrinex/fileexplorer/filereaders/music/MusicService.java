/*
 * Plays a playlist of audio tracks in the background as a media-browser service, with a media
 * session that system controls, the notification and headset buttons drive. onCreate builds the
 * session, the player, the notification helper and two receivers, then starts the playlist held in
 * ActiveConnections.currentConnection; a playlist-changed broadcast can later replace it through
 * onPlaylistChanged and startPlaylist. Both routes end in a playFromMediaId request that
 * SessionCallback resolves to a track, and prepareAndPlay loads and starts that track on a
 * single-thread executor. The playlist, index, queue, repeat-mode and playbackState fields are
 * shared by the callback, the executor task and background jobs. Each state change is pushed to
 * the session and then to updateNotification, which moves the service into and out of the
 * foreground.
 */
package com.alrinex.fileexplorer.filereaders.music;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.httpd.HttpServerManager;

import app.dialog.ActiveConnections;

import app.prefs.BackgroundTasks;

import app.player.MediaItems;
import app.player.NowPlayingNotification;
import app.player.RepeatMode;
import app.player.TrackInfo;

import app.playlist.Playlist;
import app.playlist.PlaylistDao;
import app.playlist.PlaylistItem;

import app.common.LayoutIds;
import app.common.StorageProtocol;
import app.common.ViewIds;

import app.util.Utils;

import app.client.MetadataHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

/**
 * The service is its own audio focus listener, so startPlaylist can pass this to the focus
 * request.
 */
public class MusicService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Set only by startPlaylist; findPreviousTrack, playTrack, isValidIndex and onPlayFromMediaId
     * read it without a null check, so they assume startPlaylist has already run.
     */
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    private NowPlayingNotification mediaNotifier;
    private NotificationManagerCompat notificationManager;
    /**
     * Last state published to the session. onPlay, onPause, the play/pause key and focus changes
     * all branch on it, so every change must replace this field as well as call setPlaybackState.
     */
    private PlaybackStateCompat playbackState;
    private BroadcastReceiver playlistChangeReceiver;
    private NoisyReceiver noisyReceiver;
    private RepeatMode repeatMode;
    /**
     * True only after startForeground succeeded, so updateNotification enters foreground mode once
     * and leaves it only when it is on.
     */
    private boolean isForeground = false;
    /**
     * Position of the current track in playlist.getItems(); changed only through setPlaylistIndex
     * so the playlist's own playing index stays equal to it.
     */
    private int playlistIndex;
    /**
     * Position in shuffledQueue, used only in shuffle mode; startPlaylist leaves it unchanged when
     * it rebuilds the queue.
     */
    private int shuffleIndex;
    private WifiManager.WifiLock wifiLock;
    /**
     * Counts player errors since the last startPlaylist; once it passes 3 the error listener stops
     * skipping ahead.
     */
    private int errorCount=0;

    private AudioManager audioManager;
    /**
     * Built in startPlaylist and reused by onPlay to regain focus and by onDestroy to abandon it.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * A single thread runs prepare tasks one at a time in submission order, so a new track is not
     * prepared while an earlier one is still being prepared.
     */
    private ExecutorService playbackExecutor;
    /**
     * Copy of the playlist items in random order, rebuilt on each startPlaylist; shuffle mode
     * walks it with shuffleIndex.
     */
    private List<PlaylistItem> shuffledQueue;
    /**
     * Set only when a focus loss paused the player, so a later focus gain resumes only playback
     * that this service itself paused.
     */
    private boolean resumeOnFocusGain;

    /**
     * Does nothing when findNextTrack returns null, for example when no playlist is set or the
     * list is empty.
     */
    private void playNext() {
        PlaylistItem next = findNextTrack();

        if (next != null) {
            prepareAndPlay(next);
        }
    }

    private void playPrevious() {
        PlaylistItem prev = findPreviousTrack();

        if (prev != null) {
            prepareAndPlay(prev);
        }
    }

    /**
     * Picks the track after the current one and moves the indices as a side effect. In the default
     * branch, with 5 items and playlistIndex 4, nextIndex becomes 5, wraps to 0, and the first
     * item is returned; repeat-one returns the current item without moving.
     */
    private PlaylistItem findNextTrack() {
        List<PlaylistItem> items;
        PlaylistItem nextTrack = null;

        if (playlist == null) {
            return nextTrack;
        }

        items = playlist.getItems();

        if (RepeatMode.RepeatModeShuffle.equals(this.repeatMode)) {
            int nextShuffleIndex = shuffleIndex + 1;
            // The wrap uses the playlist size, which equals the queue size because the queue is a
            // copy of the same items.
            if (nextShuffleIndex >= playlist.getItems().size()) nextShuffleIndex = 0;

            if (isValidIndex(nextShuffleIndex)) {
                shuffleIndex = nextShuffleIndex;
                nextTrack = shuffledQueue.get(shuffleIndex);
                // The playlist index is taken from the shuffled item's position in the original
                // list so the playlist's playing index names the real track; indexOf finds the
                // first equal item, so duplicates map to their first occurrence.
                this.setPlaylistIndex(items.indexOf(nextTrack));
            }
        } else if (RepeatMode.RepeatModeOne.equals(this.repeatMode)) {
            //Repeat the current track
            if (isValidIndex(playlistIndex)) {
                nextTrack = items.get(playlistIndex);
            }
        } else {
            int nextIndex = playlistIndex + 1;
            if (nextIndex >= playlist.getItems().size()) nextIndex = 0;

            if (isValidIndex(nextIndex)) {
                this.setPlaylistIndex(nextIndex);
                nextTrack = items.get(playlistIndex);
            }
        }

        return nextTrack;
    }

    /**
     * Mirror of findNextTrack going backwards: with 5 items and playlistIndex 0, previousIndex
     * wraps to 4. Unlike findNextTrack it reads the playlist without a null check.
     */
    private PlaylistItem findPreviousTrack() {
        List<PlaylistItem> items = playlist.getItems();
        PlaylistItem previousTrack = null;

        if (RepeatMode.RepeatModeShuffle.equals(this.repeatMode)) {
            int previousShuffleIndex = shuffleIndex - 1;
            // Wraps to the last queue entry when stepping back from the first.
            if (previousShuffleIndex < 0) previousShuffleIndex = shuffledQueue.size() - 1;

            if (isValidIndex(previousShuffleIndex)) {
                shuffleIndex = previousShuffleIndex;
                previousTrack = shuffledQueue.get(shuffleIndex);

                this.setPlaylistIndex(items.indexOf(previousTrack));
            }
        } else if (RepeatMode.RepeatModeOne.equals(this.repeatMode)) {
            if (isValidIndex(playlistIndex)) {
                previousTrack = items.get(playlistIndex);
            }
        } else {
            int previousIndex = playlistIndex - 1;
            if (previousIndex < 0) previousIndex = items.size() - 1;

            if (isValidIndex(playlistIndex)) {
                this.setPlaylistIndex(previousIndex);
                previousTrack = items.get(playlistIndex);
            }
        }

        return previousTrack;
    }

    /**
     * Finds the item by equality; an item not in the playlist gives -1, fails isValidIndex, and
     * nothing plays.
     */
    private void playTrack(PlaylistItem item) {
        int index = playlist.getItems().indexOf(item);
        if (isValidIndex(index)) {
            this.setPlaylistIndex(index);
            prepareAndPlay(item);
        }
    }

    /**
     * Also false for every index when the playlist is empty.
     */
    private boolean isValidIndex(int index) {
        return index >= 0 && index < playlist.getItems().size();
    }

    /**
     * Runs from onCreate after the MediaPlayer exists, which it needs for setAudioAttributes, and
     * again from onPlaylistChanged. It requests focus, resets the error count, rebuilds the
     * shuffled queue, then asks the session to play the playlist's saved playing item.
     */
    private void startPlaylist(Playlist newPlaylist) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Delayed gain lets the request succeed later when focus is busy; pausing when ducked
            // makes the system report a duck as a focus change, which onAudioFocusChange treats as
            // a loss and pauses.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            mediaPlayer.setAudioAttributes(playbackAttributes);
            // Focus is requested once per playlist here; onPlay requests it again when resuming
            // from pause.
            audioManager.requestAudioFocus(audioFocusRequest);
        }

        errorCount = 0;
        this.playlist = newPlaylist;
        this.shuffledQueue = new ArrayList<>(newPlaylist.getItems());
        // A nanoTime seed gives a different order each time a playlist starts.
        long seed = System.nanoTime();
        Collections.shuffle(shuffledQueue, new Random(seed));

        // Skips playback when the saved playing index is past the end, e.g. index 3 in a 3-item
        // list.
        if (this.playlist.getItems().size() > this.playlist.getPlayingItemIndex()) {
            PlaylistItem activeItem = this.playlist.getItems().get(this.playlist.getPlayingItemIndex());
            String mediaId = activeItem.getMetadata().getPath();
            // Playback goes through the controller rather than calling prepareAndPlay, so it lands
            // in onPlayFromMediaId, which matches this path against each item and calls playTrack.
            mediaController.getTransportControls().playFromMediaId(mediaId, null);
        }
    }

    /**
     * Records the playlist as the active connection and, for the listed non-local protocols,
     * starts the local HTTP server with the item's server and metadata before queueing the actual
     * playback on the executor. The caller returns at once; the track starts later on the executor
     * thread.
     */
    private void prepareAndPlay(PlaylistItem item) {
        Context context = getBaseContext();
        ActiveConnections.saveActiveConnection(context, playlist);

        ServerInfo serverInfo = item.getServer();
        Metadata metaData = item.getMetadata();
        if (StorageProtocol.ProtocolTypeSamba.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeWebdav.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeOwnCloud.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeExternalStorage.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeFTP.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeSFTP.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeGoogleDrive.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeBox.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeOneDrive.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeBaidu.equals(serverInfo.getProtocol())
                || StorageProtocol.ProtocolTypeNfs.equals(serverInfo.getProtocol())) {
            //Start the local HTTP server
            HttpServerManager.getInstance().start(context, serverInfo, metaData);
        }

        Runnable newTask = new Runnable() {
            @Override
            public void run() {
                // Resolved on the executor thread because non-local items ask a file client for a
                // share URL.
                Uri currentTrackUri = getPlaybackUri(item);
                // A null URI ends the task; the previous track is not stopped and nothing else
                // changes.
                if (currentTrackUri == null) {
                    return;
                }

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // Reset returns the player to idle so setDataSource is allowed whether the
                // previous track was playing, paused, completed or in error.
                mediaPlayer.reset();

                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // Attributes are applied again after reset, this time with the music content type
                // only.
                mediaPlayer.setAudioAttributes(playbackAttributes);

                try {
                    // Local and media-store tracks use the context and file URI; every other
                    // protocol passes the URL as a string.
                    if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) ||
                            StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
                        mediaPlayer.setDataSource(getApplicationContext(), currentTrackUri);
                    } else {
                        mediaPlayer.setDataSource(currentTrackUri.toString());
                    }

                    // Prepared synchronously, which blocks only the executor thread; the duration
                    // is read after it because it is known only once prepared.
                    mediaPlayer.prepare();
                    final TrackInfo trackInfo = loadTrackMetadata(currentTrackUri, item);
                    trackInfo.setDuration(mediaPlayer.getDuration());

                    mediaPlayer.start();
                    // Session state and notification are published after start, with position 0
                    // since the track just began and speed 1.
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run() {
                            playbackState = new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                                    .setActions(getAvailableActions())
                                    .build();
                            mediaSession.setPlaybackState(playbackState);

                            mediaSession.setMetadata(MediaItems.buildMetadata(item, trackInfo));
                            updateNotification(playbackState);
                        }
                    });
                } catch (IllegalStateException ex) {
                    Utils.logThrowable(ex);
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }
        };
        playbackExecutor.submit(newTask);
    }

    private void removeForeground() {
        //Stop foreground mode
        stopForeground(true);
    }

    /**
     * Keeps the field and the playlist's playing item index in step.
     */
    private void setPlaylistIndex(int index) {
        this.playlistIndex = index;
        this.playlist.setPlayingItemIndex(this.playlistIndex);
    }

    /**
     * On Android 13 and later without notification permission it returns early, so the service
     * never enters the foreground from here. A notification is built only when the state is not
     * NONE and the layout flag allows it. Playing or buffering posts it and enters the foreground
     * once; other states leave the foreground but keep the notification, and STOPPED removes it
     * and stops the service.
     */
    private void updateNotification(PlaybackStateCompat state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        int updatedState = state.getState();
        Notification notification = null;
        if (updatedState != PlaybackStateCompat.STATE_NONE) {
            try {
                if (getResources().getBoolean(LayoutIds.notificationEnabled)) {
                    notification = mediaNotifier.build2(mediaSession.getSessionToken());
                }
            } catch (RemoteException e) {
                Utils.logThrowable(e);
            }
        }

        if (updatedState == PlaybackStateCompat.STATE_PLAYING || updatedState == PlaybackStateCompat.STATE_BUFFERING) {
            if (notification != null) {
                // The same id is used for notify and startForeground, so the foreground
                // notification replaces the posted one instead of adding a second.
                notificationManager.notify(45881, notification);

                if (!isForeground) {
                    try {
                        // The service is first started through startForegroundService, then
                        // promoted with startForeground using the already built notification.
                        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), MusicService.class));
                        startForeground(45881, notification);
                        isForeground = true;
                    } catch (Exception ex) {
                        Utils.logThrowable(ex);
                    }
                }
            }
        } else {
            if (isForeground) {
                // Passing false keeps the notification on screen so paused playback can still be
                // controlled from it.
                stopForeground(false);
                isForeground = false;

                if (updatedState == PlaybackStateCompat.STATE_STOPPED) {
                    // Removing the notification and calling stopSelf ends the service; onDestroy
                    // then releases the player, locks and session.
                    removeForeground();
                    stopSelf();
                } else {
                    if (notification != null) {
                        notificationManager.notify(45881, notification);
                    }
                }
            } else {
                // A stop ends the service even when it never reached the foreground.
                if (updatedState == PlaybackStateCompat.STATE_STOPPED) {
                    removeForeground();
                    stopSelf();
                }
            }
        }
    }

    /**
     * Starts with the file's base name as title and a placeholder artist, then overwrites them
     * from the file's tags. If the retriever throws, the values gathered so far are returned.
     * Example: "song.mp3" with no title tag keeps the title "song".
     */
    private TrackInfo loadTrackMetadata(Uri currentTrackUri, PlaylistItem item) {
        TrackInfo trackInfo = new TrackInfo();
        ServerInfo serverInfo = item.getServer();
        Metadata metaData = item.getMetadata();

        trackInfo.setTitle(FilenameUtils.getBaseName(metaData.getName()));
        trackInfo.setArtist("Unknown Artist");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (!StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) &&
                    !StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
                // Remote tracks are read over their URL with an empty header map; local and
                // media-store tracks through this context and the file URI.
                retriever.setDataSource(currentTrackUri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(this, currentTrackUri);
            }

            //Load Album Art
            byte[] art = retriever.getEmbeddedPicture();
            Bitmap bm = null;
            if (art != null) {
                bm = BitmapFactory.decodeByteArray(art, 0, art.length);
            } else {
                // Tracks without embedded art get the default album art resource instead.
                bm = BitmapFactory.decodeResource(getResources(), ViewIds.defaultAlbumArt);
            }
            trackInfo.setAlbumArt(bm);

            String track;
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album-artist tag when the artist tag is missing.
            if (artist == null)
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            trackInfo.setArtist(artist);

            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // A missing album becomes an empty string.
            if (album == null) album = "";
            trackInfo.setAlbum(album);

            track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (track == null)
                track = FilenameUtils.getBaseName(metaData.getName());
            trackInfo.setTitle(track);
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                // Released in finally so the retriever's resources are freed even after an
                // exception; a failing release is only logged.
                retriever.release();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        return trackInfo;
    }

    /**
     * One fixed bitmask sent with every state, so controllers offer play/pause, next, previous and
     * stop whatever the state or position.
     */
    private long getAvailableActions() {
        return PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_STOP;
    }

    /**
     * Reads the playlist id and index extras, both -1 when absent, and loads the playlist through
     * the DAO. The index is applied only when in range: index 7 on a 5-item list keeps the stored
     * playing index. The loaded playlist becomes ActiveConnections.currentConnection before it
     * starts, so the shared connection matches what plays.
     */
    private void onPlaylistChanged(Context context, Intent intent) {
        long playlistId = intent.getLongExtra("INTENT_EXTRA_PLAYLIST_ID", -1);
        int playingPos = intent.getIntExtra("INTENT_EXTRA_INDEX", -1);

        if (playlistId > -1) {
            PlaylistDao dao = new PlaylistDao(context);
            Playlist newPlaylist = dao.getPlaylist(playlistId);
            if (newPlaylist != null) {
                if (playingPos > -1 && playingPos < newPlaylist.getItems().size()) {
                    newPlaylist.setPlayingItemIndex(playingPos);
                }

                ActiveConnections.currentConnection = newPlaylist;
                this.startPlaylist(newPlaylist);
            }
        }
    }

    /**
     * Local and media-store items become file URIs built from the metadata path. Other items ask
     * the protocol's file client for a share URL; a null value gives a null URI, and the prepare
     * task then skips the item.
     */
    private Uri getPlaybackUri(PlaylistItem item) {
        Uri trackUri = null;
        ServerInfo serverInfo = item.getServer();
        Metadata metaData = item.getMetadata();

        if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) ||
                StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
            trackUri = Uri.fromFile(new File(metaData.getPath()));
        } else {
            Object playbackUrl = MetadataHelper.getFileClient(getBaseContext(), serverInfo, null).getShareUrl(metaData).value;
            if (playbackUrl != null) {
                trackUri = Uri.parse((String) playbackUrl);
            }
        }

        return trackUri;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Utils.logDebug("Audio onAudioFocusChange");
        if (mediaPlayer != null && audioManager != null) {
            if (focusChange <= 0) {
                //Focus lost
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaPlayer.pause();
                    playbackState = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED,
                                    mediaPlayer.getCurrentPosition(), 1)
                            .setActions(getAvailableActions())
                            .build();
                    mediaSession.setPlaybackState(playbackState);
                    updateNotification(playbackState);
                    resumeOnFocusGain = true;
                }
            } else {
                //Resume play
                if (resumeOnFocusGain && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    mediaPlayer.start();
                    this.playbackState = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING,
                                    mediaPlayer.getCurrentPosition(), 1)
                            .setActions(getAvailableActions())
                            .build();
                    mediaSession.setPlaybackState(playbackState);
                    updateNotification(playbackState);
                }
                // Cleared on every gain, so a later gain never resumes from a stale flag.
                resumeOnFocusGain = false;
            }
        }
    }

    /**
     * Pauses playback through its own controller when audio output becomes noisy. The isRegistered
     * flag makes register and unregister idempotent, so onDestroy can unregister without tracking
     * state itself. If the controller cannot be built it stays null and onReceive does nothing.
     */
    private static class NoisyReceiver extends BroadcastReceiver {
        /**
         * Matches only the becoming-noisy action, which onReceive checks again.
         */
        private final IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        private final Context context;
        private MediaControllerCompat controller = null;
        private boolean isRegistered = false;

        public NoisyReceiver(Context context, MediaSessionCompat.Token token) {
            this.context = context;
            try {
                this.controller = new MediaControllerCompat(context, token);
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }

        private void register() {
            if (!isRegistered) {
                context.registerReceiver(this, becomingNoisyFilter);
                isRegistered = true;
            }
        }

        private void unregister() {
            if (isRegistered) {
                context.unregisterReceiver(this);
                isRegistered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                BackgroundTasks.runJob(new BackgroundTasks.Job() {
                    @Override
                    public void execute() {
                        if (controller != null) {
                            controller.getTransportControls().pause();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles transport commands from outside controllers, the notification, media buttons and
     * this service's own controller; each command updates the player and republishes
     * playbackState.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            Bundle extras = mediaButtonIntent.getExtras();
            if (extras != null) {
                KeyEvent event = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            onPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            onSkipToNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            onSkipToPrevious();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            onStop();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Toggles from the published state; in NONE or STOPPED the key does
                            // nothing.
                            if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                                onPlay();
                            } else if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                onPause();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return true;
        }

        @Override
        public void onPlay() {
            if (mediaPlayer == null) {
                return;
            }

            // Resumes only from paused; a play command in STOPPED or NONE state does nothing.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                if (audioManager != null) {
                    // Focus is requested again before resuming, since it may have gone to another
                    // app while paused.
                    audioManager.requestAudioFocus(audioFocusRequest);
                }
                mediaPlayer.start();
                playbackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING,
                                mediaPlayer.getCurrentPosition(), 1)
                        .setActions(getAvailableActions())
                        .build();
                mediaSession.setPlaybackState(playbackState);
                updateNotification(playbackState);
            }
        }

        @Override
        public void onPause() {
            if (mediaPlayer == null) {
                return;
            }

            // Pauses only when playing and stores the current position in the new state so
            // controllers can show it.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                playbackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED,
                                mediaPlayer.getCurrentPosition(), 1)
                        .setActions(getAvailableActions())
                        .build();
                mediaSession.setPlaybackState(playbackState);
                updateNotification(playbackState);
            }
        }

        @Override
        public void onStop() {
            if (mediaPlayer == null) {
                return;
            }

            // Stop can throw when the player holds no prepared track; that is logged and reset
            // still returns it to idle. The STOPPED state then makes updateNotification end the
            // service.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                Utils.logThrowable(ex);
            }
            mediaPlayer.reset();
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                    .setActions(getAvailableActions())
                    .build();
            mediaSession.setPlaybackState(playbackState);
            updateNotification(playbackState);
        }

        @Override
        public void onSeekTo(long position) {
            if (mediaPlayer == null) {
                return;
            }

            // The session is told the requested position rather than one read back from the
            // player, and the notification is not refreshed.
            mediaPlayer.seekTo((int) position);
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, position, 1)
                    .setActions(getAvailableActions())
                    .build();
            mediaSession.setPlaybackState(playbackState);
        }

        /**
         * Media ids are item metadata paths; the first matching item plays and an unknown id does
         * nothing. startPlaylist reaches here through the controller.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            List<PlaylistItem> items = playlist.getItems();
            for (PlaylistItem item : items) {
                String itemMediaId = item.getMetadata().getPath();
                if (itemMediaId.equals(mediaId)) {
                    playTrack(item);
                    break;
                }
            }
        }

        /**
         * Publishes a paused state at position 0 at once, then runs playNext as a background job;
         * the prepare task publishes the playing state when the new track starts. Track completion
         * and player errors also arrive here through the controller.
         */
        @Override
        public void onSkipToNext() {
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .setActions(getAvailableActions())
                    .build();
            mediaSession.setPlaybackState(playbackState);

            BackgroundTasks.runJob(new BackgroundTasks.Job() {
                @Override
                public void execute() {
                    playNext();
                }
            });
        }

        /**
         * Same sequence as skipping forward, using playPrevious.
         */
        @Override
        public void onSkipToPrevious() {
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .setActions(getAvailableActions())
                    .build();
            mediaSession.setPlaybackState(playbackState);

            BackgroundTasks.runJob(new BackgroundTasks.Job() {
                @Override
                public void execute() {
                    playPrevious();
                }
            });
        }

        /**
         * Maps REPEAT_MODE_ALL and REPEAT_MODE_ONE, both of which switch the session's shuffle
         * off; any other value is ignored.
         */
        @Override
        public void onSetRepeatMode(int repeatMode) {
            if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                MusicService.this.repeatMode = RepeatMode.RepeatModeAll;
                mediaSession.setRepeatMode(repeatMode);
                mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
            } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                MusicService.this.repeatMode = RepeatMode.RepeatModeOne;
                mediaSession.setRepeatMode(repeatMode);
                mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
            }
        }

        /**
         * Only SHUFFLE_MODE_ALL has an effect; leaving shuffle happens by choosing a repeat mode.
         */
        @Override
        public void onSetShuffleMode(int shuffleMode) {
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                MusicService.this.repeatMode = RepeatMode.RepeatModeShuffle;
                mediaSession.setShuffleMode(shuffleMode);
            }
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {

        }

    }

    /**
     * With no current connection the service stops at once without building anything. Otherwise
     * the order matters: the session exists before its controller and the noisy receiver, the
     * player before startPlaylist, and ActiveConnections.ready is set just before the playlist
     * starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (ActiveConnections.currentConnection == null) {
            stopSelf();
            return;
        }

        Context context = getBaseContext();
        this.playbackExecutor = Executors.newSingleThreadExecutor();

        //Load the saved repeat mode
        this.repeatMode = RepeatMode.getRepeatMode(context);

        //Init MediaSession
        this.playbackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                .setActions(getAvailableActions())
                .build();
        // Tapping the session opens the app's launch activity; the pending intent is immutable.
        Intent sessionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(context, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE);

        this.mediaSession = new MediaSessionCompat(context, "MusicService");
        this.mediaSession.setSessionActivity(pi);
        this.mediaSession.setPlaybackState(playbackState);
        this.mediaSession.setActive(true);

        this.mediaSession.setCallback(new SessionCallback());

        // The session's repeat and shuffle modes reflect the saved mode; any mode other than
        // repeat-one or shuffle is shown as repeat-all.
        if (this.repeatMode.equals(RepeatMode.RepeatModeOne)) {
            this.mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
            this.mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } else if (this.repeatMode.equals(RepeatMode.RepeatModeShuffle)) {
            this.mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
            this.mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        } else {
            this.mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
            this.mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        }

        // Publishing the token lets browser clients connect; the controller wraps this service's
        // own session so internal code can send commands through the same callback path.
        setSessionToken(mediaSession.getSessionToken());
        mediaController = new MediaControllerCompat(context, mediaSession);

        mediaNotifier = new NowPlayingNotification(context);
        notificationManager = NotificationManagerCompat.from(context);

        noisyReceiver = new NoisyReceiver(context, mediaSession.getSessionToken());
        noisyReceiver.register();

        this.mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A finished track goes through the controller, so it follows the same path as a
                // user's next press, including repeat-one replaying the same track.
                mediaController.getTransportControls().skipToNext();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Each error skips to the next track until more than 3 errors have occurred since
                // the last startPlaylist; on the fourth, errorCount is 4 and the listener returns
                // without skipping. Returning true marks the error handled, so the completion
                // listener is not also called.
                errorCount++;
                if (errorCount > 3)
                    return true;

                mediaController.getTransportControls().skipToNext();
                return true;
            }
        });

        // A partial wake lock keeps the CPU running during playback and the Wi-Fi lock keeps the
        // radio on for streamed tracks; the lock is held for the service's lifetime and released
        // in onDestroy.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FE_WIFI_LOCK");
        wifiLock.acquire();

        playlistChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaylistChanged(context, intent);
            }
        };

        //Register broadcastReceiver
        IntentFilter playlistChangeFilter = new IntentFilter("com.alrinex.owlfiles.action.PLAYLIST_CHANGED");
        // Android 13 and later require an export flag; not exported means only broadcasts from
        // this app arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(playlistChangeReceiver, playlistChangeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(playlistChangeReceiver, playlistChangeFilter);
        }
        // Set before the playlist starts and cleared in onDestroy.
        ActiveConnections.ready = true;
        this.startPlaylist(ActiveConnections.currentConnection);
    }

    /**
     * Releases what onCreate set up: the playlist receiver, audio focus, the executor, whose
     * shutdownNow interrupts a running prepare, the player, the Wi-Fi lock, the session and the
     * noisy receiver. Each step is null-checked because onCreate may have stopped early.
     */
    @Override
    public void onDestroy() {
        if (playlistChangeReceiver != null) {
            unregisterReceiver(playlistChangeReceiver);
        }

        if (audioManager != null && audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        if (playbackExecutor != null) {
            playbackExecutor.shutdownNow();
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (wifiLock != null) {
            wifiLock.release();
        }

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        if (noisyReceiver != null) {
            noisyReceiver.unregister();
        }

        ActiveConnections.ready = false;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client receives the same root, whatever its package or uid.
        return new BrowserRoot("MusicService", new Bundle());
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The parent id is ignored; every request gets the whole current playlist as media items.
        result.detach();
        result.sendResult(MediaItems.toMediaItems(playlist));
    }

}
