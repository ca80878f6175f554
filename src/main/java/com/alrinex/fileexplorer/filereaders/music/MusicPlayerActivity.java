/*
 * Shows a music player screen that talks to MusicService through a MediaBrowserCompat connection.
 * Once connected, a MediaControllerCompat carries the buttons' transport commands, and
 * ControllerCallback stores each new metadata and playback state in fields before handing it to
 * the matching on...Updated method, which redraws the controls, the current track and the queue.
 * Two timers started in onResume and cancelled in onStop drive the UI: one refreshes the seek bar
 * every second, the other updates the queue highlight every 100 ms, and both estimate the position
 * from the last playback state. The seek bar counts seconds while the controller takes
 * milliseconds, and the userSeeking and seekPending flags stop the timer from moving the bar
 * during a drag or an unconfirmed seek.
 */
package com.alrinex.fileexplorer.filereaders.music;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.common.ColorIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;

import app.dialog.ActiveConnections;

import app.playlist.PlaylistItem;

import app.player.PlayerControlsFragment;
import app.player.PlayerPagerAdapter;
import app.player.QueueFragment;
import app.player.RepeatMode;

import app.prefs.AppHelper;
import app.prefs.DateUtils;

import app.util.Utils;

import com.rorpheeyah.dotsindicator.WormDotsIndicator;
import com.alrinex.fileexplorer.Metadata;

import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerActivity extends AppCompatActivity {

    //region properties

    private class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        //region base methods

        @Override
        public void onConnected() {
            // Runs once the browser has connected, when the session token becomes usable, so the
            // controller, its callback and the activity's media controller are all set here; any
            // failure closes the screen.
            try {
                controller = new MediaControllerCompat(getApplicationContext(), browser.getSessionToken());
                controllerCallback = new ControllerCallback();
                controller.registerCallback(controllerCallback);
                MediaControllerCompat.setMediaController(MusicPlayerActivity.this, controller);
                metadata = controller.getMetadata();
                playbackState = controller.getPlaybackState();
                // Collapses the session's two settings into one RepeatMode with shuffle taking
                // precedence: shuffle all gives Shuffle whatever the repeat mode, repeat one gives
                // One, and every other combination gives All.
                if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    repeatMode = RepeatMode.RepeatModeShuffle;
                } else if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    repeatMode = RepeatMode.RepeatModeOne;
                } else {
                    repeatMode = RepeatMode.RepeatModeAll;
                }
                // Redraws the buttons from the freshly read state, which also refreshes the track
                // view when playing or paused.
                updateButtons();

            } catch (Exception ex) {
                finish();
                Utils.logThrowable(ex);
            }
        }

        @Override
        public void onConnectionFailed() {
            MusicPlayerActivity.this.onBrowserConnectionFailed();
        }

        @Override
        public void onConnectionSuspended() {
            MusicPlayerActivity.this.onBrowserConnectionSuspended();
        }

        //endregion
    }

    /**
     * Stores metadata and playback state in the activity's fields before calling the handlers, so
     * anything reading the fields afterwards sees the new values.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {

        //region base methods

        @Override
        public void onMetadataChanged(MediaMetadataCompat newMetadata) {
            metadata = newMetadata;
            MusicPlayerActivity.this.onMetadataUpdated(newMetadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // getCurrentPosition and both timers read this field, not the argument, so it must be
            // stored first.
            playbackState = state;
            MusicPlayerActivity.this.onPlaybackStateUpdated(state);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode2) {
            MusicPlayerActivity.this.onRepeatModeUpdated(repeatMode2);
        }

        @Override
        public void onShuffleModeChanged(int shuffleMode) {
            MusicPlayerActivity.this.onShuffleModeUpdated(shuffleMode);
        }

        //endregion
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Progress is in whole seconds; the label is updated at once and the seek is sent after
         * DateUtils.secondsToMillis. Setting seekPending keeps updateSeekBar from snapping the bar
         * back until onPlaybackStateUpdated sees playing or buffering.
         */
        private void seekToProgress(int progress) {
            if (MusicPlayerActivity.this.controller != null) {
                MusicPlayerActivity.this.seekPending = true;
                long position = progress;
                MusicPlayerActivity.this.positionText.setText(DateUtils.formatDuration(position));
                MusicPlayerActivity.this.controller.getTransportControls().seekTo(DateUtils.secondsToMillis(position));
            }
        }

        //region base methods

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves update the label here; updateSeekBar sets the label itself when it
            // moves the bar.
            if (fromUser) {
                MusicPlayerActivity.this.positionText.setText(DateUtils.formatDuration(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While true, updateSeekBar leaves the bar alone so the thumb follows the finger; the
            // D-pad path in dispatchKeyEvent calls this too.
            MusicPlayerActivity.this.userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is sent only on release, so one drag issues one seek instead of one per
            // progress change.
            seekToProgress(seekBar.getProgress());
            MusicPlayerActivity.this.userSeeking = false;
        }

        //endregion
    }

    private SeekBar seekBar;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private ControllerCallback controllerCallback;
    /**
     * Starts as STATE_NONE at position 0 so the timers and getCurrentPosition work before the
     * controller connects.
     */
    private PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0F).build();
    /**
     * Empty until the first metadata arrives, so duration reads give 0 and the play button sees no
     * media id.
     */
    private MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
    private RepeatMode repeatMode = RepeatMode.RepeatModeAll;
    private TextView positionText;
    private TextView durationText;
    /**
     * Set when a seek is sent and cleared when the session next reports playing or buffering.
     */
    private boolean seekPending;
    private boolean userSeeking;
    private SeekListener seekListener;
    private Timer positionTimer;
    private Timer updateTimer;

    private PlayerPagerAdapter pagerAdapter;

    private void startPositionTimer() {
        // Runs at once and then every 100 ms; a TimerTask runs on the Timer's own thread, so the
        // UI work is posted with runOnUiThread.
        positionTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QueueFragment fragment = pagerAdapter.getQueueFragment();
                        if (fragment != null) {
                            fragment.updateHighlight(getCurrentPosition());
                        }
                    }
                });
            }
        };
        positionTimer.schedule(timerTask, 0L, 100L);
    }

    private void startUpdateTimer() {
        updateTimer = new Timer();
        // First tick after one second, then every second, matching the seek bar's one-second
        // resolution.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayerActivity.this.updateSeekBar();
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * Skips while the user drags or a seek is unconfirmed, otherwise the bar would jump back to
     * the stale position for a moment.
     */
    private synchronized void updateSeekBar() {
        if (!this.userSeeking && !this.seekPending) {
            int position = DateUtils.millisToSeconds(getCurrentPosition());
            this.seekBar.setProgress(position);
            this.positionText.setText(DateUtils.formatDuration(position));
        }
    }

    private void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Extrapolates from the last reported state: while playing, the time since the last position
     * update, scaled by playback speed, is added. For example, position 10000 ms reported 2000 ms
     * ago at speed 1.5 gives 10000 + 3000 = 13000 ms; in any other state the stored 10000 ms is
     * returned as is.
     */
    private long getCurrentPosition() {
        long position2;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            position2 = (long) ((float) (SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime()) * playbackState.getPlaybackSpeed());
        } else {
            position2 = 0;
        }
        return position2 + playbackState.getPosition();
    }

    /**
     * Both connection hooks are empty, so a failed or suspended connection leaves the screen as it
     * is.
     */
    public void onBrowserConnectionFailed() {
    }

    public void onBrowserConnectionSuspended() {
    }

    public void onMetadataUpdated(MediaMetadataCompat newMetadata) {
        PlaylistItem activeItem = null;
        // Finds the playlist item whose id equals the new media id parsed as a long; the first
        // match wins, and no match leaves the track and queue views untouched.
        if (ActiveConnections.currentConnection != null) {
            for (PlaylistItem item : ActiveConnections.currentConnection.getItems()) {
                if (Long.parseLong(newMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) == item.getItemId()) {
                    activeItem = item;
                    break;
                }
            }
        }
        if (activeItem != null) {
            PlayerControlsFragment playerFragment = pagerAdapter.getPlayerFragment();
            if (playerFragment != null) {
                playerFragment.bindTrack(activeItem, newMetadata);
            }

            QueueFragment queueFragment = pagerAdapter.getQueueFragment();
            if (queueFragment != null) {
                // Cleared before loading so the queue is rebuilt around the new item rather than
                // added to.
                queueFragment.clearQueue();
                queueFragment.loadQueue(activeItem);
            }
        }

        // Reads the field, which ControllerCallback sets before calling here, so it matches
        // newMetadata on that path.
        int duration = DateUtils.millisToSeconds(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        this.durationText.setText(DateUtils.formatDuration(duration));
        // Bar max and progress are in seconds, the same unit the seek listener reads back.
        this.seekBar.setMax(DateUtils.millisToSeconds(this.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
        // Uses the stored position without extrapolation; the next update timer tick corrects it.
        this.seekBar.setProgress(DateUtils.millisToSeconds(this.playbackState.getPosition()));
    }

    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        ImageButton playButton = findViewById(ViewIds2.playButton);
        // Buffering counts as playing, so the pause icon stays during stalls; either state also
        // confirms a pending seek.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            playButton.setImageResource(ViewIds.pauseIcon);
            this.seekPending = false;
        } else {
            // A stopped session closes the player.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                finish();
            } else {
                playButton.setImageResource(ViewIds.playIcon);
            }
        }
    }

    public void onRepeatModeUpdated(int repeatMode2) {
        ImageButton repeatButton = findViewById(ViewIds2.repeatButton);
        // Only repeat one and repeat all are handled; other repeat modes leave repeatMode and the
        // icon as they are. Each handled change is saved with RepeatMode.saveRepeatMode.
        if (repeatMode2 == PlaybackStateCompat.REPEAT_MODE_ONE) {
            repeatMode = RepeatMode.RepeatModeOne;
            repeatButton.setImageResource(ViewIds.repeatOneIcon);
            RepeatMode.saveRepeatMode(getBaseContext(), repeatMode);
        } else if (repeatMode2 == PlaybackStateCompat.REPEAT_MODE_ALL) {
            this.repeatMode = RepeatMode.RepeatModeAll;
            repeatButton.setImageResource(ViewIds.repeatAllIcon);
            RepeatMode.saveRepeatMode(getBaseContext(), this.repeatMode);
        }
    }

    public void onShuffleModeUpdated(int shuffleMode) {
        ImageButton repeatButton = findViewById(ViewIds2.repeatButton);
        // Only shuffle being turned on is acted upon; shuffle off changes nothing here.
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            this.repeatMode = RepeatMode.RepeatModeShuffle;
            repeatButton.setImageResource(ViewIds.shuffleIcon);
            RepeatMode.saveRepeatMode(getBaseContext(), this.repeatMode);
        }
    }

    /**
     * The position is in milliseconds, unlike the seek bar's seconds.
     */
    public void seekTo(long position) {
        if (this.controller != null) {
            this.seekPending = true;
            this.controller.getTransportControls().seekTo(position);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The custom D-pad handling runs only on TV or tablet; elsewhere keys go straight to the
        // default dispatch.
        if (!AppHelper.isTvOrTablet(getBaseContext())) {
            return super.dispatchKeyEvent(event);
        }
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            // With no focused view the event is reported as unhandled and the default dispatch is
            // skipped.
            return false;
        }
        int keyCode = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Moving down from the top bar or the repeat button jumps focus to the play button
                // and consumes the event.
                if (currentFocus.getId() == ViewIds2.repeatButton || currentFocus.getId() == ViewIds2.topBarButtonEnd ||
                        currentFocus.getId() == ViewIds2.topBarButtonStart || currentFocus.getId() == ViewIds2.topBarPagerButton) {
                    currentFocus = findViewById(ViewIds2.playButton);
                    if (currentFocus != null) {
                        currentFocus.requestFocus();
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (currentFocus.getId() == ViewIds2.seekBar) {
                    // Left or right on the focused seek bar acts like a drag: key down sets
                    // userSeeking, the default dispatch at the end moves the bar, and key up seeks
                    // to the new progress through onStopTrackingTouch. A held key repeats
                    // ACTION_DOWN, which only sets the flag again.
                    seekListener.onStartTrackingTouch(seekBar);
                } else if (currentFocus.getId() == ViewIds2.topBarPagerButton ||
                        currentFocus.getId() == ViewIds2.pagerContentView ||
                        currentFocus.getId() == ViewIds2.pagerContentArea) {
                    ViewPager2 viewPager = findViewById(ViewIds2.viewPager);
                    int pageId = viewPager.getCurrentItem();
                    // The pager has two pages, 0 and 1; right on the first page and left on the
                    // second switch pages, and other directions keep the page. The event still
                    // goes on to the default dispatch.
                    if (pageId == 0 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        viewPager.setCurrentItem(1, true);
                    } else if (pageId == 1 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        viewPager.setCurrentItem(0, true);
                    }
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (currentFocus.getId() == ViewIds2.seekBar) {
                    seekListener.onStopTrackingTouch(seekBar);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onClickBackward15sButton(View v) {
        // Works in milliseconds from the extrapolated position and passes the target on without
        // clamping, so at 70000 ms this seeks to 55000 ms. Unlike seekTo, it doesn't set
        // seekPending.
        long position = getCurrentPosition() - 15000;
        if (this.controller != null) {
            this.controller.getTransportControls().seekTo(position);
        }
    }

    public void onClickForward15sButton(View v) {
        // At 70000 ms this seeks to 85000 ms; no upper bound is applied here.
        long position = 15000 + getCurrentPosition();
        if (this.controller != null) {
            this.controller.getTransportControls().seekTo(position);
        }
    }

    public void onClickPlayButton(View v) {
        if (this.controller != null) {
            // With a current track that has a media id, the button toggles between pause and play,
            // and buffering counts as playing. Without one it starts the connection's first item
            // by its path.
            if (this.metadata != null && !TextUtils.isEmpty(this.metadata.getDescription().getMediaId())) {
                if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING || this.playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    this.controller.getTransportControls().pause();
                } else {
                    this.controller.getTransportControls().play();
                }
            } else if (ActiveConnections.currentConnection.getItems().size() > 0) {
                Metadata nextMeta = ActiveConnections.currentConnection.getItems().get(0).getMetadata();
                this.controller.getTransportControls().playFromMediaId(nextMeta.getPath(), null);
            }
        }
    }

    public void onClickPlayNextButton(View v) {
        if (this.controller != null) {
            this.controller.getTransportControls().skipToNext();
        }
    }

    public void onClickPlayPreviousButton(View v) {
        if (this.controller != null) {
            this.controller.getTransportControls().skipToPrevious();
        }
    }

    public void onClickRepeatButton(View rootView) {
        if (this.controller == null) {
            return;
        }
        ImageButton repeatButton = (ImageButton) rootView;
        // Cycles All to One to Shuffle and back to All, sending the matching command; any other
        // value resets to All. The choice is saved only when the session reports the change back
        // through ControllerCallback.
        if (RepeatMode.RepeatModeAll.equals(this.repeatMode)) {
            this.repeatMode = RepeatMode.RepeatModeOne;
            repeatButton.setImageResource(ViewIds.repeatOneIcon);
            this.controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        } else if (RepeatMode.RepeatModeOne.equals(this.repeatMode)) {
            this.repeatMode = RepeatMode.RepeatModeShuffle;
            repeatButton.setImageResource(ViewIds.shuffleIcon);
            this.controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        } else if (RepeatMode.RepeatModeShuffle.equals(this.repeatMode)) {
            this.repeatMode = RepeatMode.RepeatModeAll;
            repeatButton.setImageResource(ViewIds.repeatAllIcon);
            this.controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        } else {
            this.repeatMode = RepeatMode.RepeatModeAll;
            repeatButton.setImageResource(ViewIds.repeatAllIcon);
            this.controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen takes its track list from ActiveConnections.currentConnection, so without one
        // the activity closes before any setup.
        if (ActiveConnections.currentConnection == null) {
            finish();
            return;
        }
        Context context = getBaseContext();
        // connect is asynchronous, and the controller is built later in BrowserConnectionCallback,
        // so every button handler checks controller for null until then.
        this.browser = new MediaBrowserCompat(context, new ComponentName(context, MusicService.class), new BrowserConnectionCallback(), null);
        this.browser.connect();
        setContentView(StringIds.musicPlayerLayout);
        // The volume control is hidden on TV and tablet.
        if (AppHelper.isTvOrTablet(context)) {
            View vol = findViewById(ViewIds2.volumeControl);
            vol.setVisibility(View.GONE);
        }
        this.positionText = findViewById(ViewIds2.positionLabel);
        this.durationText = findViewById(ViewIds2.durationLabel);
        this.seekBar = findViewById(ViewIds2.seekBar);
        this.seekListener = new SeekListener();
        this.seekBar.setOnSeekBarChangeListener(this.seekListener);
        ImageButton backButton = findViewById(ViewIds2.closeButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayerActivity.this.finish();
            }
        });

        pagerAdapter = new PlayerPagerAdapter(this);
        ViewPager2 pager = findViewById(ViewIds2.viewPager);
        // A limit of 2 keeps the off-screen page created, so both the player and queue fragments
        // stay reachable from the adapter.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        WormDotsIndicator dotsIndicator = findViewById(ViewIds2.dotsIndicator);
        dotsIndicator.setViewPager2(pager);
        // Highlights the dots indicator while it has focus, for D-pad navigation.
        dotsIndicator.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    dotsIndicator.setBackgroundColor(getColor(ColorIds.focused));
                } else {
                    dotsIndicator.setBackgroundColor(getColor(android.R.color.transparent));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters before disconnecting so no callback reaches a destroyed activity.
        if (this.controller != null) {
            this.controller.unregisterCallback(this.controllerCallback);
        }
        if (this.browser != null) {
            this.browser.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping first means a repeated onResume never leaves a second pair of timers running.
        stopUpdateTimer();
        stopPositionTimer();
        startUpdateTimer();
        startPositionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timers stop while the screen is not visible and restart in onResume.
        stopUpdateTimer();
        stopPositionTimer();
    }

    public void updateButtons() {
        ImageButton repeatButton = (ImageButton) findViewById(ViewIds2.repeatButton);
        // Mirrors repeatMode into the icon; unlike onClickRepeatButton, this only draws and sends
        // nothing.
        if (RepeatMode.RepeatModeShuffle.equals(this.repeatMode)) {
            repeatButton.setImageResource(ViewIds.shuffleIcon);
        } else if (RepeatMode.RepeatModeOne.equals(this.repeatMode)) {
            repeatButton.setImageResource(ViewIds.repeatOneIcon);
        } else {
            repeatButton.setImageResource(ViewIds.repeatAllIcon);
        }

        ImageButton playButton = (ImageButton) findViewById(ViewIds2.playButton);
        // Only PAUSED shows the play icon; every other state, including NONE and STOPPED, shows
        // pause.
        if (this.playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
            playButton.setImageResource(ViewIds.playIcon);
        } else {
            playButton.setImageResource(ViewIds.pauseIcon);
        }
        // Track and seek views are refreshed only when something is playing or paused.
        if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING || this.playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
            if (metadata != null) {
                onMetadataUpdated(metadata);
            }
        }
    }
}
