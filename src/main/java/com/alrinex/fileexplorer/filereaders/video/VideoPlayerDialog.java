/*
 * Full-screen dialog that plays a video chosen from a file listing, first with ExoPlayer and, if
 * that fails, with an mpv-based view, and lets the user step to neighbouring videos in the same
 * listing. playMetadata works out a playable path (a share URL for remote storage) and gathers
 * sibling subtitle files on a background task, then passes the path to playWithExoPlayer;
 * onPlayerError tears ExoPlayer down and replays the same path with playWithMpv. Every change of
 * item or player goes through releaseAndRun, which saves a resume bookmark, frees the current
 * player and only then runs the next step, guarded by the releasing flag. A one-second timer, the
 * ExoPlayer listener and the mpv event observer keep the seek bar, time labels and play/pause icon
 * current. Touch gestures adjust brightness, volume or position, and on TV the D-pad drives the
 * same controls. Methods test exoPlayer first and mpvPlayerView second to decide which backend a
 * control talks to.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.httpd.HttpServerManager;
import com.alrinex.mpv.MPVLib;

import app.common.ColorIds;
import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.MenuRes;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.StyleIds;
import app.common.ViewIds;

import app.dialog.FileActionDialogFragment;
import app.dialog.PlaybackBookmark;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.DateUtils;
import app.prefs.FileEncodingUtils;
import app.prefs.ThemeUtils;

import app.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

/**
 * The dialog is its own listener for ExoPlayer, mpv events, dialog keys, the seek bar, the options
 * dialog's repeat choice and audio focus, so every callback reads and writes the fields below
 * directly.
 */
public class VideoPlayerDialog extends FileActionDialogFragment implements
        Player.Listener,
        MPVLib.EventObserver,
        DialogInterface.OnKeyListener,
        SeekBar.OnSeekBarChangeListener,
        VideoOptionsDialog.RepeatModeListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Step for the rewind and forward buttons and for D-pad left/right on the seek bar. The seek
     * bar counts seconds, so ExoPlayer calls multiply the step by 1000 while mpv calls use it as
     * is.
     */
    private static final int SEEK_STEP_SECONDS = 15;

    /**
     * Methods test exoPlayer first and fall back to mpvPlayerView; both being null means nothing
     * is loaded yet or the player has just been released.
     */
    private ExoPlayer exoPlayer;
    private MpvPlayerView mpvPlayerView;
    /**
     * Last resolved play path, kept so the status label can reopen the same item in the other
     * player and onPlayerError can retry it with mpv.
     */
    private String currentPath;

    private View controlsView;
    private Timer progressTimer;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    /**
     * Read once from the resume_playback preference; when set, bookmarks are read before playing
     * and written in releaseAndRun.
     */
    private boolean resumePlayback;
    /**
     * True while the speed popup is showing, which stops the controls from auto-hiding.
     */
    private boolean menuOpen;
    /**
     * Set by the play/pause button to whether playback was running before the toggle, so it is
     * true after a user pause. onResume leaves playback paused while it is set, and
     * updatePlayingState clears it once playback runs.
     */
    private boolean userPaused = false;
    /**
     * Set in onDismiss before the final release so the release steps skip view work once the
     * dialog is closing.
     */
    private boolean dismissed;
    /**
     * Starts true so the first onResume only calls super. onPause clears it, and mpv property
     * events are then ignored until onResume restores state.
     */
    private boolean active = true;

    // Playback Controls
    private boolean seeking = false;
    /**
     * True asks the activity for sensor landscape and false for full user rotation;
     * applyOrientation applies it again whenever mpv reports new video parameters.
     */
    private boolean landscape = false;
    /**
     * System brightness mode captured when the view is created and put back in onPause if a
     * brightness gesture changed it; -1 means it could not be read and nothing is restored.
     */
    private int savedBrightnessMode = -1;
    private ViewGroup overlayContainer;
    private GestureDetector gestureDetector;
    /**
     * Driven by onScroll: None or Ended picks a gesture type, Began shows the matching overlay,
     * and Changed applies each move. ACTION_UP sets the state to Ended and the type to Unknown.
     */
    private GestureState gestureState = GestureState.GestureStateNone;
    private GestureType gestureType = GestureType.GestureTypeUnknown;
    /**
     * Target position in seconds from a swipe, a seek-bar drag or a D-pad seek, or -1 when there
     * is nothing to commit.
     */
    private int pendingSeekPosition = -1;
    private BrightnessOverlay brightnessOverlay;
    /**
     * Brightness (0-255) read when the overlay opens. adjustBrightness always offsets from this
     * value because the scroll delta is measured from the gesture's first touch.
     */
    private int startBrightness;
    private VolumeOverlay volumeOverlay;
    private SeekOverlay seekOverlay;
    private final Handler handler = new Handler();
    /**
     * Posted 500 ms after a gesture ends to remove whatever overlay is showing. Each show*Overlay
     * method cancels it first, so a clear still pending from the previous gesture cannot wipe the
     * new overlay.
     */
    private final Runnable clearOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            overlayContainer.removeAllViews();
        }
    };

    // Loop Mode
    private LoopMode loopMode = LoopMode.LoopNone;
    /**
     * Local subtitle files for the current item. The background task in playMetadata replaces the
     * list; buildSubtitleConfigs and loadMpvSubtitles read it.
     */
    private List<File> subtitleFiles = new ArrayList<>();

    /**
     * Set by control actions. shouldAutoHide consumes it, so an interaction adds one extra 5
     * second cycle before the controls hide.
     */
    private boolean userInteracted = false;
    private final Handler hideHandler = new Handler();
    /**
     * Runs 5 s after scheduleAutoHide. If hiding is not allowed yet it reschedules itself, so the
     * controls stay up while a menu is open or the seek bar is being dragged.
     */
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // With no player there is nothing to hide the controls for, and the runnable stops
            // rescheduling itself.
            if (exoPlayer == null && mpvPlayerView == null) return;
            if (shouldAutoHide()) {
                hideControls();
            } else {
                scheduleAutoHide();
            }
        }
    };
    /**
     * Stops releaseAndRun from starting a second release while one is running. It is cleared when
     * the release finishes: at once for ExoPlayer, and in the background task's completion for
     * mpv. Next and previous ignore clicks while it is set.
     */
    private boolean releasing = false;

    private enum GestureState {
        GestureStateNone,
        GestureStateBegan,
        GestureStateChanged,
        GestureStateEnded,
    }

    private enum GestureType {
        GestureTypeUnknown,
        GestureTypeSeeking,
        GestureTypeVolume,
        GestureTypeBrightness,
    }

    /**
     * Set from the VIDEO_REPEAT_MODE preference by loadLoopMode. It decides whether the end of a
     * video closes the dialog, replays the video or wraps around the list.
     */
    private enum LoopMode {
        LoopNone,
        LoopAll,
        LoopOne,
    }

    /**
     * Order matters here. The subtitle font is copied and audio focus is requested before playback
     * starts, and the brightness mode is saved before any gesture can switch it to manual.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = requireContext();

        copySubtitleFont();
        resumePlayback = AppPreferences.getBooleanPref(context, "resume_playback");
        // The mpv path reuses this request whenever it resumes playback; ExoPlayer manages focus
        // itself through setAudioAttributes in createExoPlayer.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            android.media.AudioAttributes playbackAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        }

        // Setup UI
        loopMode = loadLoopMode();
        savedBrightnessMode = readBrightnessMode();
        controlsView = view.findViewById(ViewIds.controlsView);
        setupGestures();
        setupControls();
        setupListeners();
        // Starts loading selectedMetadata. The player itself is created only after the background
        // path lookup completes.
        playMetadata(selectedMetadata);
        startProgressTimer();

        // Auto hide controls on TV
        if (AppHelper.isTvOrTablet(context)) {
            // On TV and tablet the controls start hidden; a tap or D-pad left/right brings them
            // back.
            hideControls();
        }
    }

    /**
     * Double tap toggles play/pause, a single tap toggles the controls, and a drag becomes a
     * brightness, volume or seek gesture.
     */
    private void setupGestures() {
        Context context = this.requireContext();
        overlayContainer = findView(ViewIds.overlayContainer);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Play/pause
                if (exoPlayer != null) {
                    if (exoPlayer.isPlaying()) {
                        exoPlayer.pause();
                    } else {
                        exoPlayer.play();
                    }
                } else if (mpvPlayerView != null) {
                    // mpv does not request audio focus by itself, so focus is requested before it
                    // unpauses.
                    if (mpvPlayerView.isPaused() && audioManager != null) {
                        audioManager.requestAudioFocus(audioFocusRequest);
                    }
                    mpvPlayerView.togglePause();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The type comes from the first scroll that passes a 50 px threshold. A vertical
                // drag starting within 400 px of the left edge adjusts brightness, and one within
                // 400 px of the right edge adjusts volume. Otherwise a horizontal move over 50 px
                // seeks. For example, a touch at x=100 that moves 60 px down starts a brightness
                // gesture. Smaller moves leave the state unchanged, so the next scroll event tries
                // again.
                if (gestureState == GestureState.GestureStateNone || gestureState == GestureState.GestureStateEnded) {
                    if (e1.getX() < 400 && Math.abs(e2.getY() - e1.getY()) > 50) {
                        gestureState = GestureState.GestureStateBegan;
                        gestureType = GestureType.GestureTypeBrightness;
                    } else if (e1.getX() > overlayContainer.getWidth() - 400 && Math.abs(e2.getY() - e1.getY()) > 50) {
                        gestureState = GestureState.GestureStateBegan;
                        gestureType = GestureType.GestureTypeVolume;
                    } else if (Math.abs(e2.getX() - e1.getX()) > 50) {
                        gestureState = GestureState.GestureStateBegan;
                        gestureType = GestureType.GestureTypeSeeking;
                        pendingSeekPosition = -1;
                    }
                } else if (gestureState == GestureState.GestureStateBegan) {
                    if (gestureType == GestureType.GestureTypeBrightness) {
                        showBrightnessOverlay();
                        gestureState = GestureState.GestureStateChanged;
                    } else if (gestureType == GestureType.GestureTypeVolume) {
                        showVolumeOverlay();
                        gestureState = GestureState.GestureStateChanged;
                    } else {
                        showSeekOverlay();
                        gestureState = GestureState.GestureStateChanged;
                    }
                } else if (gestureState == GestureState.GestureStateChanged) {
                    if (gestureType == GestureType.GestureTypeBrightness) {
                        // e1 is the gesture's down event, so the delta is the total drag, not the
                        // step since the last scroll event.
                        float deltaY = e2.getY() - e1.getY();
                        adjustBrightness(deltaY);
                    } else if (gestureType == GestureType.GestureTypeVolume) {
                        float deltaY = e2.getY() - e1.getY();
                        adjustVolume(deltaY);
                    } else if (gestureType == GestureType.GestureTypeSeeking) {
                        float deltaX = e2.getX() - e1.getX();
                        adjustSeek(deltaX);
                    }
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                return true;
            }
        });

        // Returning true claims every touch, so all input on the container goes through the
        // detector and the end-of-gesture handling below.
        overlayContainer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // On lift, a brightness gesture checks write permission, a volume gesture schedules
            // the overlay clear and a seek gesture commits its pending position. A plain tap lifts
            // with type Unknown and does nothing here.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (gestureType == GestureType.GestureTypeBrightness) {
                    requestWriteSettings();
                } else if (gestureType == GestureType.GestureTypeVolume) {
                    scheduleOverlayClear();
                } else if (gestureType == GestureType.GestureTypeSeeking) {
                    commitSeek();
                }
                gestureState = GestureState.GestureStateEnded;
                gestureType = GestureType.GestureTypeUnknown;
            }
            return true;
        });
    }

    /**
     * Writes the system brightness on the 0-255 scale. Without permission to write system settings
     * the call throws, and the failure is only logged.
     */
    private void setSystemBrightness(int brightness) {
        Context context = requireContext();
        try {
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, (int) (brightness));
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Visible controls are hidden at once; hidden ones are shown and the 5 s auto-hide countdown
     * starts.
     */
    private void toggleControls() {
        if (controlsView.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
            scheduleAutoHide();
        }
    }

    /**
     * Returns false while the speed menu is open or a seek is in progress. It also returns false
     * once after a user interaction, clearing that flag so the next check can hide.
     */
    private boolean shouldAutoHide() {
        if (menuOpen || seeking) {
            return false;
        }
        if (userInteracted) {
            userInteracted = false;
            return false;
        }
        return true;
    }

    private void setupListeners() {
        final Context context = requireContext();
        SeekBar seekBar = findView(ViewIds.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // D-pad left/right move the thumb 15 s, clamped to 0 and the maximum; for example,
        // progress 10 minus 15 becomes 0. setProgress triggers onProgressChanged, which records a
        // pending target only while onKey has started a seek session. The jump itself happens on
        // key up.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Up events for left and right are also claimed, so the seek bar's own key
                // handling never moves the thumb a second time.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int position = seekBar.getProgress();
                    position -= SEEK_STEP_SECONDS;
                    if (position < 0) {
                        position = 0;
                    }
                    seekBar.setProgress(position, false);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int position = seekBar.getProgress();
                    position += SEEK_STEP_SECONDS;
                    if (position > seekBar.getMax()) {
                        position = seekBar.getMax();
                    }
                    seekBar.setProgress(position, false);
                    return true;
                }
                return false;
            }
        });

        ImageButton speedButton = findView(ViewIds.speedButton);
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedMenu(v);
            }
        });
        ImageButton playPauseButton = findView(ViewIds.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True when this press pauses, that is, when the active player was playing before
                // the toggle.
                userPaused = exoPlayer != null ? exoPlayer.isPlaying() : mpvPlayerView != null && !mpvPlayerView.isPaused();
                togglePlayPause();
            }
        });
        ImageButton previousButton = findView(ViewIds.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousClick(v);
            }
        });
        ImageButton nextButton = findView(ViewIds.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        ImageButton orientationButton = findView(ViewIds.rotateButton);
        // On TV and tablet the orientation button is hidden.
        if (AppHelper.isTvOrTablet(context)) {
            orientationButton.setVisibility(View.GONE);
        }
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation(v);
            }
        });
    }

    /**
     * Sets up the dialog window before inflating. The system bars take the background colour,
     * content is laid out behind them and the screen stays on. On TV or tablet the dialog key
     * listener maps the D-pad onto the controls.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Context context = this.requireContext();

        if (getDialog() != null && getDialog().getWindow() != null) {
            Dialog d = getDialog();
            Window w = d.getWindow();

            w.setNavigationBarColor(ContextCompat.getColor(context, ColorIds.colorBackground));
            w.setStatusBarColor(ContextCompat.getColor(context, ColorIds.colorBackground));

            // Immersive layout flags for the first frame; showControls and hideControls replace
            // them later.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            w.getDecorView().setSystemUiVisibility(flags);
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (AppHelper.isTvOrTablet(context)) {
                d.setOnKeyListener(this);
            }
        }

        return inflater.inflate(LayoutIds.videoPlayerDialog, container, false);
    }

    /**
     * Follow-up step that releaseAndRun runs once the current player has been released.
     */
    public interface ReleaseCallback {
        void onRelease();
    }

    /**
     * Switches selectedMetadata and starts the new item; called only after the previous player has
     * been released.
     */
    private void playPreviousItem(int index) {
        selectedMetadata = metadataList.get(index);
        playMetadata(selectedMetadata);
    }

    /**
     * With mpv, clicks are ignored until the current file has loaded, so a release never starts in
     * the middle of a load.
     */
    private void onPreviousClick(View view) {
        userInteracted = true;
        if (releasing) {
            return;
        }
        if (mpvPlayerView != null) {
            if (mpvPlayerView.playerState != PlayerState.Loaded) return;
        }
        try {
            int playIndex = metadataList.indexOf(selectedMetadata);
            if (playIndex < 0) {
                return;
            }
            // LoopOne keeps the index and replays the current item. Otherwise the search walks
            // backward past non-video entries, and LoopAll wraps to the last video. Example: in
            // [a.mp4, b.srt, c.mp4] with c playing, index 1 is skipped and a plays. With a
            // playing, LoopAll plays c and LoopNone does nothing.
            if (loopMode != LoopMode.LoopOne) {
                --playIndex;
                while (playIndex >= 0 &&
                        !Utils.isVideo(metadataList.get(playIndex).getName())) {
                    --playIndex;
                }
                if (playIndex < 0 &&
                        loopMode == LoopMode.LoopAll) {
                    playIndex = metadataList.size() - 1;
                    while (playIndex >= 0 &&
                            !Utils.isVideo(metadataList.get(playIndex).getName())) {
                        --playIndex;
                    }
                }
            }
            // A negative index means there is no earlier video and no wrap, so nothing is
            // released.
            if (playIndex >= 0 && playIndex < metadataList.size()) {
                int finalPlayIndex = playIndex;
                releaseAndRun(() -> playPreviousItem(finalPlayIndex));
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * ExoPlayer positions are in milliseconds and mpv positions in seconds. A step past the end is
     * dropped rather than clamped. For mpv at 100 s of 110 s, the target 115 is not below 108, so
     * no seek happens.
     */
    private void seekForward() {
        userInteracted = true;
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long newPosition = currentPosition + SEEK_STEP_SECONDS * 1000;
            long duration = exoPlayer.getDuration();
            if (newPosition < duration) {
                exoPlayer.seekTo(newPosition);
            }
        } else if (mpvPlayerView != null) {
            int currentPosition = mpvPlayerView.getTimePosition();
            int newPosition = currentPosition + SEEK_STEP_SECONDS;
            int duration = mpvPlayerView.getDuration();
            if (newPosition < duration - 2) { // Stay clear of the end of the file
                mpvPlayerView.setTimePosition(newPosition);
            }
        }
        showControls();
    }

    private void seekBackward() {
        userInteracted = true;
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long newPosition = currentPosition - SEEK_STEP_SECONDS * 1000;
            // A step that would reach zero or less is skipped, not clamped, so at 10 s the button
            // does nothing.
            if (newPosition > 0) {
                exoPlayer.seekTo(newPosition);
            }
        } else if (mpvPlayerView != null) {
            int currentPosition = mpvPlayerView.getTimePosition();
            int newPosition = currentPosition - SEEK_STEP_SECONDS;
            if (newPosition > 0) {
                mpvPlayerView.setTimePosition(newPosition);
            }
        }
        showControls();
    }

    /**
     * Wires the close, player-switch, forward, rewind and options controls.
     */
    private void setupControls() {
        Context context = requireContext();

        ImageButton closeButton = findView(ViewIds.closeButton);
        if (AppHelper.isTvOrTablet(context)) {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            private void dismissDialog() {
                dismiss();
            }

            @Override
            public void onClick(View view) {
                // Closing first releases the player and saves the bookmark, and only then
                // dismisses the dialog.
                releaseAndRun(() -> dismissDialog());
            }
        });

        // Tapping the status label reloads the current path in the other player: mpv when
        // ExoPlayer is active, ExoPlayer when mpv is.
        TextView statusTextView = findView(ViewIds.statusText);
        statusTextView.setOnClickListener(new View.OnClickListener() {
            private void openFile(boolean useExoPlayer) {
                if (useExoPlayer) {
                    playWithExoPlayer(currentPath);
                } else {
                    playWithMpv(currentPath);
                }
            }

            @Override
            public void onClick(View view) {
                if (currentPath == null) {
                    return;
                }
                // Read before the release, because releasing mpv sets mpvPlayerView to null.
                boolean useExoPlayer = mpvPlayerView != null;
                releaseAndRun(() -> openFile(useExoPlayer));
            }
        });
        ImageButton forwardButton = findView(ViewIds.forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekForward();
            }
        });
        ImageButton rewindButton = findView(ViewIds.rewindButton);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBackward();
            }
        });
        ImageButton optionsButton = findView(ViewIds.optionsButton);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls hide before the options dialog opens; repeat-mode changes come back
                // through onRepeatModeChanged.
                hideControls();
                showOptionsDialog();
            }
        });
    }

    /**
     * Runs when a brightness drag ends. Without permission to write system settings, it offers to
     * open the system screen that grants it. Either way the overlay clears after 500 ms.
     */
    private void requestWriteSettings() {
        final Context context = this.requireContext();

        if (!canWriteSettings()) {
            new AlertDialog.Builder(context)
                    .setMessage(StringIds.writeSettingsMessage)
                    .setPositiveButton(StringIds.openSettings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI names this app, so the settings screen opens on the
                            // app's own entry.
                            intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
        handler.postDelayed(clearOverlayRunnable, 500);
    }

    /**
     * Replaces any overlay and reads the current brightness as the gesture's base. It then sets
     * the brightness mode to 0, which is manual mode, so the values written during the drag take
     * effect.
     */
    private void showBrightnessOverlay() {
        final Context context = this.requireContext();
        overlayContainer.removeAllViews();
        handler.removeCallbacks(clearOverlayRunnable);
        brightnessOverlay = (BrightnessOverlay) getLayoutInflater().inflate(LayoutIds.brightnessOverlay, null);
        overlayContainer.addView(brightnessOverlay);
        int brightness = brightnessOverlay.readBrightness(context);
        startBrightness = brightness;
        brightnessOverlay.setText(brightness);
        setBrightnessMode(0);
    }

    /**
     * Dragging up (negative delta) raises brightness, and a drag over the full container height
     * changes it by 255. Example: start 100, height 1000, drag up 500 px gives 100 + 127.5, shown
     * and written as 227. The result is clamped to 0-255.
     */
    private void adjustBrightness(float delta) {
        Context context = this.requireContext();
        int brightness = startBrightness;
        float newBrightness = brightness;
        if (delta < 0) {
            newBrightness += (float) Math.abs(delta) / overlayContainer.getHeight() * 255.0f;
        } else {
            newBrightness -= (float) Math.abs(delta) / overlayContainer.getHeight() * 255.0f;
        }
        if (newBrightness > 255) {
            newBrightness = 255;
        } else if (newBrightness < 0) {
            newBrightness = 0;
        }
        brightnessOverlay.setText((int) newBrightness);
        setSystemBrightness((int) newBrightness);
    }

    /**
     * Seeds the overlay with the current position and duration in whole seconds.
     * pendingSeekPosition is reset, so lifting without a valid move seeks nowhere.
     */
    private void showSeekOverlay() {
        overlayContainer.removeAllViews();
        handler.removeCallbacks(clearOverlayRunnable);
        pendingSeekPosition = -1;
        int duration = 0;
        int seekPos = 0;
        if (exoPlayer != null) {
            duration = (int) (exoPlayer.getDuration() / 1000);
            seekPos = (int) (exoPlayer.getCurrentPosition() / 1000);
        } else if (mpvPlayerView != null) {
            duration = mpvPlayerView.getDuration();
            seekPos = mpvPlayerView.getTimePosition();
        }
        seekOverlay = (SeekOverlay) getLayoutInflater().inflate(LayoutIds.seekOverlay, null);
        overlayContainer.addView(seekOverlay);
        ProgressBar progressBar = seekOverlay.getProgressBar();
        progressBar.setProgress(seekPos);
        progressBar.setMax(duration);
        seekOverlay.setSeekTime(seekPos);
        seekOverlay.setDuration(duration);
    }

    /**
     * Maps the horizontal drag to seconds: the full width spans 15 minutes, or the whole duration
     * when that is shorter. Example: width 1000, duration 3600, drag right 250 px gives 250/1000 ×
     * 900 = 225 s. A target before 0 or past the end is ignored, and the previous pending value
     * stays.
     */
    private void adjustSeek(float delta) {
        int duration = 0;
        int seekPos = 0;
        if (exoPlayer != null) {
            duration = (int) (exoPlayer.getDuration() / 1000);
            seekPos = (int) (exoPlayer.getCurrentPosition() / 1000);
        } else if (mpvPlayerView != null) {
            duration = mpvPlayerView.getDuration();
            seekPos = mpvPlayerView.getTimePosition();
        }
        int max = 15 * 60;
        if (duration < max) {
            max = duration;
        }
        int newDelta = (int) (delta / overlayContainer.getWidth() * max);
        int newSeekPos = seekPos + newDelta;
        if (newSeekPos < 0 || newSeekPos > duration) {
            return;
        }
        pendingSeekPosition = newSeekPos;
        seekOverlay.getProgressBar().setProgress(newSeekPos);
        seekOverlay.setDeltaTime(newDelta);
        seekOverlay.setSeekTime(newSeekPos);
    }

    /**
     * Performs the swipe seek on lift, converting seconds to milliseconds for ExoPlayer, then
     * schedules the overlay clear.
     */
    private void commitSeek() {
        // Commit seek position
        if (pendingSeekPosition >= 0) {
            if (exoPlayer != null) {
                exoPlayer.seekTo(pendingSeekPosition * 1000L);
            } else if (mpvPlayerView != null) {
                mpvPlayerView.setTimePosition(pendingSeekPosition);
            }
        }
        handler.postDelayed(clearOverlayRunnable, 500);
    }

    /**
     * Shows the music stream's current and maximum volume; adjustVolume offsets from the volume
     * seeded here through volumeOverlay.getVolume.
     */
    private void showVolumeOverlay() {
        overlayContainer.removeAllViews();
        handler.removeCallbacks(clearOverlayRunnable);
        volumeOverlay = (VolumeOverlay) getLayoutInflater().inflate(LayoutIds.volumeOverlay, null);
        overlayContainer.addView(volumeOverlay);
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeOverlay.setVolume((float) volume);
        volumeOverlay.setMaxVolume((float) maxVolume);
        volumeOverlay.setText((float) volume);
    }

    /**
     * Uses the same mapping as brightness but on the music stream's scale: a full-height upward
     * drag adds the maximum volume. Example: max 15, height 1000, a drag up 200 px from 5 gives 8.
     * The stream is set to the truncated value with FLAG_PLAY_SOUND.
     */
    private void adjustVolume(float delta) {
        float volume = volumeOverlay.getVolume();
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float newVolume = volume;
        if (delta < 0) {
            newVolume += (float) Math.abs(delta) / overlayContainer.getHeight() * maxVolume;
        } else {
            newVolume -= (float) Math.abs(delta) / overlayContainer.getHeight() * maxVolume;
        }
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        volumeOverlay.setText((float) newVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    private void scheduleOverlayClear() {
        handler.postDelayed(clearOverlayRunnable, 500);
    }

    private boolean canWriteSettings() {
        final Context context = this.requireContext();
        return Settings.System.canWrite(context);
    }

    /**
     * Removing the earlier callback first keeps only one hide pending, so each call restarts the 5
     * s countdown.
     */
    private void scheduleAutoHide() {
        hideHandler.removeCallbacks(autoHideRunnable);
        hideHandler.postDelayed(autoHideRunnable, 5000);
    }

    /**
     * Sets only the layout flags, which brings the system bars back. On TV the seek bar takes
     * focus so that D-pad left/right seek straight away.
     */
    private void showControls() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        controlsView.setVisibility(View.VISIBLE);
        // Focus the seek bar on TV
        if (AppHelper.isTvOrTablet(requireContext())) {
            if (getView() != null) {
                SeekBar seekBar = getView().findViewById(ViewIds.seekBar);
                seekBar.requestFocus();
            }
        }
    }

    /**
     * Hides the controls and the system bars with sticky immersive flags. The light-theme set adds
     * the light status bar flag and leaves out SYSTEM_UI_FLAG_FULLSCREEN.
     */
    private void hideControls() {
        controlsView.setVisibility(View.GONE);
        if (getDialog() != null && getDialog().getWindow() != null) {
            int flags;
            if (ThemeUtils.isLightTheme(getActivity())) {
                flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * The options dialog receives the player view, both player references and this dialog as its
     * repeat-mode listener.
     */
    private void showOptionsDialog() {
        StyledPlayerView playerView = findView(ViewIds.playerView);
        DialogFragment dialogFragment = new VideoOptionsDialog(
                playerView, exoPlayer, mpvPlayerView, this);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, StyleIds.optionsDialog);
        dialogFragment.show(getChildFragmentManager(), "OptionsFragment");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Reload the loop mode from preferences
        loopMode = loadLoopMode();
    }

    private void postShowLoadingTask() {
        ProgressBar loadingIndicator = findView(ViewIds.loadingIndicator);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The loading spinner is shown through runOnUi because calls also come from background
     * callbacks.
     */
    private void showLoading() {
        runOnUi(() -> {
            postShowLoadingTask();
        });
    }

    /**
     * Positions are whole seconds, matching the seek bar's scale. The thumb is left alone during a
     * seek so the timer does not pull it away from the user's target.
     */
    private void updatePosition() {
        long position = 0;
        if (exoPlayer != null) {
            position = exoPlayer.getCurrentPosition() / 1000;
        } else if (mpvPlayerView != null) {
            position = (long) mpvPlayerView.getTimePosition();
        }
        String formattedPosition = DateUtils.formatDuration(position);
        TextView positionText = findView(ViewIds.positionText);
        positionText.setText(formattedPosition);
        // Update Progress bar
        if (seeking) {
            return;
        }
        SeekBar seekBar = findView(ViewIds.seekBar);
        seekBar.setProgress((int) position);
    }

    /**
     * Duration in seconds becomes the seek bar's maximum. It is refreshed when ExoPlayer starts
     * playing, when mpv reports a duration and on resume.
     */
    private void updateDuration() {
        long duration = 0;
        if (exoPlayer != null) {
            duration = exoPlayer.getDuration() / 1000;
        } else if (mpvPlayerView != null) {
            duration = (long) mpvPlayerView.getDuration();
        }
        String formattedDuration = DateUtils.formatDuration(duration);
        TextView durationText = findView(ViewIds.durationText);
        durationText.setText(formattedDuration);
        // Update Progress max
        if (seeking) {
            return;
        }
        SeekBar seekBar = findView(ViewIds.seekBar);
        seekBar.setMax((int) duration);
    }

    /**
     * ExoPlayer callback: the icon shows play while playback is stopped, and the duration is read
     * again each time playback starts.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updatePlayPauseIcon(!isPlaying);
        if (isPlaying) {
            updateDuration();
        }
    }

    /**
     * Records a target only while a drag or D-pad seek is in progress, so progress set by the
     * timer is never taken as a target. The position label follows the thumb.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seeking) {
            pendingSeekPosition = progress;
            String formattedDuration = DateUtils.formatDuration((long) progress);
            TextView positionText = findView(ViewIds.positionText);
            positionText.setText(formattedDuration);
        }
    }

    /**
     * Also called from onKey for D-pad seeking. Clearing the pending value means a press without
     * movement commits nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        pendingSeekPosition = -1;
    }

    /**
     * Seeks once on release rather than on every progress change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        userInteracted = true;
        // Commit seek position
        if (pendingSeekPosition >= 0) {
            if (exoPlayer != null) {
                exoPlayer.seekTo(pendingSeekPosition * 1000L);
            } else if (mpvPlayerView != null) {
                mpvPlayerView.setTimePosition(pendingSeekPosition);
            }
        }
    }

    private void toggleOrientation(View view) {
        userInteracted = true;
        // Toggle Orientation
        landscape = !landscape;
        applyOrientation();
    }

    /**
     * Landscape locks the activity to sensor landscape; otherwise SCREEN_ORIENTATION_FULL_USER
     * lets the device rotate within the user's rotation setting.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation() {
        final Activity activity = this.getActivity();
        if (activity != null) {
            if (landscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        }
    }

    /**
     * A playing state also starts the auto-hide countdown, so the controls fade after playback
     * resumes.
     */
    private void applyPlayPauseIcon(boolean isPaused) {
        ImageButton playPauseButton = findView(ViewIds.playPauseButton);
        int resId = DrawableIds.icPlay;
        if (!isPaused) {
            resId = DrawableIds.icPause;
            scheduleAutoHide();
        }
        playPauseButton.setImageResource(resId);
    }

    private void updatePlayPauseIcon(boolean isPaused) {
        runOnUi(() -> {
            applyPlayPauseIcon(isPaused);
        });
    }

    /**
     * Builds ExoPlayer side-loaded subtitle tracks from subtitleFiles. Files that are not UTF-8
     * are rewritten to UTF-8 in place first. .ass and .ssa files get the SSA type and all others
     * SubRip, and the file name serves as the language label. With auto_load_subtitle on, the
     * first file whose name starts with the video's base name is flagged as default, for example
     * movie.en.srt for movie.mkv.
     */
    private List<MediaItem.SubtitleConfiguration> buildSubtitleConfigs() {
        List<MediaItem.SubtitleConfiguration> subtitleList = new ArrayList<>();
        if (subtitleFiles.size() == 0) {
            return subtitleList;
        }
        boolean autoLoadSubtitle = false;
        String mediaFileBaseName = FilenameUtils.getBaseName(selectedMetadata.getName());
        Context context = requireContext();
        for (File subtitleFile : subtitleFiles) {
            if (!subtitleFile.exists()) {
                continue;
            }
            Charset fileCharset = FileEncodingUtils.detectFileCharset(subtitleFile.getPath());
            if (fileCharset != null && !fileCharset.equals(StandardCharsets.UTF_8)) {
                FileEncodingUtils.convertFileEncoding(subtitleFile.getPath(), fileCharset, StandardCharsets.UTF_8);
            }
            // Convert file to MediaItem.SubtitleConfiguration
            MediaItem.SubtitleConfiguration.Builder builder;
            builder = new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitleFile));
            builder.setLanguage(subtitleFile.getName());
            if (subtitleFile.getName().endsWith(".ass") ||
                    subtitleFile.getName().endsWith(".ssa")) {
                builder.setMimeType(MimeTypes.TEXT_SSA);
            } else {
                builder.setMimeType(MimeTypes.APPLICATION_SUBRIP);
            }
            if (AppPreferences.getBooleanPref(context, "auto_load_subtitle")) {
                if (!autoLoadSubtitle && subtitleFile.getName().startsWith(mediaFileBaseName)) {
                    autoLoadSubtitle = true;
                    builder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);
                }
            }
            subtitleList.add(builder.build());
        }

        return subtitleList;
    }

    /**
     * Turns on decoder fallback and extension renderers. Passing true to setAudioAttributes lets
     * ExoPlayer take and release audio focus itself. The player is attached to the layout's player
     * view, and subtitle text gets a fixed pixel size.
     */
    private ExoPlayer createExoPlayer() {
        Context context = requireContext();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context.getApplicationContext())
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        ExoPlayer playerInst = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context))
                .setRenderersFactory(renderersFactory)
                .build();

        // Set listener for video events
        playerInst.addListener(this);
        // Set up audio focus handling
        playerInst.setAudioAttributes(AudioAttributes.DEFAULT, true);

        // Set the ExoPlayer instance to the PlayerView
        StyledPlayerView playerView = findView(ViewIds.playerView);
        playerView.setVisibility(View.VISIBLE);
        playerView.setPlayer(playerInst);

        // Adjust subtitle font size
        final SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            int pref = AppPreferences.getIntPref(getContext(), "player_subtitle_fontsize");
            // The font size preference is in pixels and is raised to 30 when lower.
            if (pref < 30) {
                pref = 30;
            }
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, pref);
        }
        return playerInst;
    }

    /**
     * The mpv view is inflated and added to the player container at runtime, initialized, then
     * observed so that event and eventProperty receive its callbacks; releaseMpv removes it again.
     */
    private MpvPlayerView createMpvView() {
        MpvPlayerView mpvPlayerView = (MpvPlayerView) getLayoutInflater().inflate(LayoutIds.mpvPlayerView, null);
        ViewGroup container = findView(ViewIds.playerContainer);
        container.addView(mpvPlayerView);
        mpvPlayerView.initialize();
        mpvPlayerView.addObserver(this);
        return mpvPlayerView;
    }

    /**
     * Preference 1 is LoopOne and 2 is LoopAll, the rows of the options dialog's repeat choice.
     * Any other value, including unset, is LoopNone.
     */
    private LoopMode loadLoopMode() {
        int index = AppPreferences.getIntPref(getContext(), "VIDEO_REPEAT_MODE");
        LoopMode mode = LoopMode.LoopNone;
        switch (index) {
            case 1:
                mode = LoopMode.LoopOne;
                break;
            case 2:
                mode = LoopMode.LoopAll;
                break;
        }
        return mode;
    }

    /**
     * Runs on the background task. For non-local storage the path becomes the file client's share
     * URL; if that lookup fails, the metadata path is returned unchanged.
     */
    private String resolvePlayPath() {
        String path = selectedMetadata.getPath();
        // Remote files are resolved through the file client
        if (serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeLocal) {
            FileClient fileClient = MetadataHelper.getFileClient(getContext(), serverInfo);
            // Update path
            Result2 result = fileClient.getShareUrl(selectedMetadata);
            if (result.success) {
                path = (String) result.value;
            }
        }
        return path;
    }

    /**
     * Takes the subtitle entries from the same listing. Local and media-store sources use their
     * paths directly. For remote sources each file is mapped to a local copy, downloaded when the
     * client reports it out of date, and kept only if the copy exists. Runs on the background task
     * because downloads block.
     */
    private List<File> collectSubtitleFiles() {
        final Context context = requireContext();
        List<File> subtitleFiles = new ArrayList<>();
        if (metadataList == null || metadataList.size() == 0) {
            return subtitleFiles;
        }
        List<Metadata> subtitleList = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            if (Utils.isSubtitle(metadata.getName())) {
                subtitleList.add(metadata);
            }
        }
        if (serverInfo.getProtocolType() == StorageProtocol.ProtocolTypeLocal ||
                serverInfo.getProtocolType() == StorageProtocol.ProtocolTypeMediaStore) {
            // Local filesystem
            for (Metadata metadata : subtitleList) {
                File subtitleFile = new File(metadata.getPath());
                if (subtitleFile.exists()) {
                    subtitleFiles.add(subtitleFile);
                }
            }
        } else {
            FileClient fileClient = MetadataHelper.getFileClient(context, serverInfo);
            for (Metadata metadata : subtitleList) {
                Metadata resolved = MetadataHelper.getLocalMetadata(context, metadata, serverInfo, false);
                if (fileClient.needsUpdate(metadata, resolved)) {
                    // Update
                    fileClient.download(metadata, resolved, null);
                }
                if (resolved.getPath() != null) {
                    File subtitleFile = new File(resolved.getPath());
                    if (subtitleFile.exists()) {
                        subtitleFiles.add(subtitleFile);
                    }
                }
            }
        }
        return subtitleFiles;
    }

    /**
     * Copies subfont.ttf from assets into the app's files directory. The copy is skipped when the
     * existing file's length equals the asset stream's available() count. Errors are logged, and
     * both streams are closed in finally.
     */
    private void copySubtitleFont() {
        final Context context = requireContext().getApplicationContext();
        AssetManager assetManager = context.getAssets();
        String subFontFileName = "subfont.ttf";
        String subFontPathname = context.getFilesDir().getPath() + "/" + subFontFileName;
        InputStream in = null;
        OutputStream out = null;
        File externalFontFile;

        try {
            in = assetManager.open(subFontFileName, AssetManager.ACCESS_STREAMING);
            externalFontFile = new File(subFontPathname);
            if (externalFontFile.length() == in.available()) {
                return;
            }
            out = new FileOutputStream(externalFontFile);

            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    /**
     * Creates ExoPlayer on first use, starts at the saved bookmark when resume is on, and prepares
     * with play-when-ready. A failure during setup goes to onPlayerError, which switches to mpv.
     */
    private void playWithExoPlayer(String path) {
        Utils.logDebug("============== Play with ExoPlayer. ==============");

        TextView statusTextView = findView(ViewIds.statusText);
        statusTextView.setText(StringIds.exoPlayer);

        try {
            if (exoPlayer == null) {
                exoPlayer = createExoPlayer();
            }

            // Check if resume playback is enabled
            long startPosition = 0L;
            if (resumePlayback) {
                PlaybackBookmark bookmark = new PlaybackBookmark(getContext(), serverInfo, selectedMetadata);
                // Bookmarks are stored in seconds, with 0 standing for no saved position, so the
                // value is converted to milliseconds here.
                if (bookmark.getPosition() > 0) {
                    startPosition = bookmark.getPosition() * 1000L; // ms
                }
            }

            List<MediaItem.SubtitleConfiguration> subtitleList = buildSubtitleConfigs();
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(path)
                    .setSubtitleConfigurations(subtitleList)
                    .build();
            if (startPosition > 0) {
                exoPlayer.setMediaItem(mediaItem, startPosition);
            } else {
                exoPlayer.setMediaItem(mediaItem);
            }
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare();
        } catch (Exception e) {
            onPlayerError(new PlaybackException(
                    "Failed to load exoplayer",
                    e,
                    PlaybackException.ERROR_CODE_UNSPECIFIED));
        }
        hideLoadingOnUi();
    }

    /**
     * Creates the mpv view if needed and sets the bookmark start time in seconds. The background
     * step polls every 500 ms until the view's surface is ready. Only the completion step sets the
     * path and starts playback, so the file is never passed to mpv before its surface exists.
     */
    private void playWithMpv(String path) {
        Utils.logDebug("============== Play with MpvPlayer. ==============");

        TextView statusTextView = findView(ViewIds.statusText);
        statusTextView.setText(StringIds.mpvPlayer);

        if (mpvPlayerView == null) {
            mpvPlayerView = createMpvView();
        }
        if (resumePlayback) {
            PlaybackBookmark bookmark = new PlaybackBookmark(getContext(), serverInfo, selectedMetadata);
            if (bookmark.getPosition() > 0) {
                mpvPlayerView.setStartTime(bookmark.getPosition());
            }
        }
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void runInBackground() {
                try {
                    // Polls until the view's surface is ready, with no time limit.
                    while (!mpvPlayerView.surfaceReady) {
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                mpvPlayerView.setFilePath(path);
                mpvPlayerView.play();
            }
        });
    }

    /**
     * Runs when mpv reports a loaded file. It adds the collected subtitle files, then either
     * selects the default subtitle or sets the subtitle track to -1, depending on
     * auto_load_subtitle.
     */
    private void loadMpvSubtitles() {
        if (subtitleFiles.size() == 0) {
            return;
        }
        final Context context = requireContext();
        mpvPlayerView.addSubtitles(subtitleFiles);
        if (AppPreferences.getBooleanPref(context, "auto_load_subtitle")) {
            mpvPlayerView.selectDefaultSubtitle();
        } else {
            mpvPlayerView.setSubtitleTrack(-1);
        }
    }

    /**
     * Shows the title and spinner and starts the local HTTP server for non-local storage. It then
     * resolves the path and subtitles off the UI thread. Playback always starts with ExoPlayer.
     */
    private void playMetadata(Metadata metadata) {
        final Context context = requireContext();

        TextView titleText = findView(ViewIds.titleText);
        titleText.setText(metadata.getName());

        showLoading();

        if (serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeLocal) {
            // Start HTTPD server
            HttpServerManager.getInstance().start(context, serverInfo, metadata);
        }
        // path is a field of the callback, so the result of the background step reaches
        // onComplete.
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            String path;

            @Override
            public void runInBackground() {
                try {
                    // Play Path
                    path = resolvePlayPath();
                    // Find Subtitle File List
                    subtitleFiles = collectSubtitleFiles();
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                // An empty path, including one left null because the background step threw, starts
                // nothing.
                if (!Utils.isNullOrEmpty(path)) {
                    currentPath = path;
                    playWithExoPlayer(path);
                }
            }
        });
    }

    /**
     * Used by the next button and by end-of-media handling, and works like onPreviousClick but
     * forward. LoopOne replays the current index. Otherwise the next video after the current one
     * plays, and LoopAll wraps to the first video. With LoopNone on the last video, or when
     * selectedMetadata is not in the list, nothing happens.
     */
    private void playNext() {
        userInteracted = true;
        try {
            int playIndex = metadataList.indexOf(selectedMetadata);
            if (playIndex >= 0) {
                if (loopMode != LoopMode.LoopOne) {
                    ++playIndex;
                    while (playIndex < metadataList.size() &&
                            !Utils.isVideo(metadataList.get(playIndex).getName())) {
                        ++playIndex;
                    }
                    if (playIndex >= metadataList.size() &&
                            loopMode == LoopMode.LoopAll) {
                        playIndex = 0;
                        while (playIndex < metadataList.size() &&
                                !Utils.isVideo(metadataList.get(playIndex).getName())) {
                            ++playIndex;
                        }
                    }
                }
                if (playIndex >= 0 && playIndex < metadataList.size()) {
                    int finalPlayIndex = playIndex;
                    releaseAndRun(() -> playNextItem(finalPlayIndex));
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void playNextItem(int index) {
        selectedMetadata = metadataList.get(index);
        playMetadata(selectedMetadata);
    }

    /**
     * Ignored while a release is running or while mpv is still loading a file.
     */
    private void onNextClick(View view) {
        if (releasing) {
            return;
        }
        if (mpvPlayerView != null) {
            if (mpvPlayerView.playerState != PlayerState.Loaded) return;
        }
        playNext();
    }

    /**
     * Pausing shows the controls and resuming hides them. For mpv, audio focus is requested before
     * unpausing.
     */
    private void togglePlayPause() {
        if (exoPlayer != null) {
            boolean isPlaying = exoPlayer.isPlaying();
            if (isPlaying) {
                exoPlayer.pause();
                showControls();
            } else {
                exoPlayer.play();
                hideControls();
            }
        } else if (mpvPlayerView != null) {
            if (mpvPlayerView.isPaused()) {
                if (audioManager != null) {
                    audioManager.requestAudioFocus(audioFocusRequest);
                }
                mpvPlayerView.setPaused(false);
                hideControls();
            } else {
                mpvPlayerView.setPaused(true);
                showControls();
            }
        }
        userInteracted = true;
    }

    /**
     * Callbacks arrive on background and player threads. runOnUi posts work to the activity's UI
     * thread and drops it when the fragment has no activity.
     */
    private void runOnUi(Runnable runnable) {
        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private void hideLoading() {
        ProgressBar loadingIndicator = findView(ViewIds.loadingIndicator);
        loadingIndicator.setVisibility(View.GONE);
    }

    private void hideLoadingOnUi() {
        runOnUi(() -> {
            hideLoading();
        });
    }

    /**
     * Runs on return from the background to bring the icon, position, duration and mpv track list
     * back in line with the player.
     */
    private void refreshState() {
        updatePlayingState();
        postPositionUpdate();
        updateDuration();
        if (mpvPlayerView != null) {
            mpvPlayerView.refreshTracks();
        }
    }

    /**
     * A running player clears userPaused, so an earlier pause cannot block a later resume.
     */
    private void updatePlayingState() {
        boolean paused = true;
        if (exoPlayer != null) {
            paused = !exoPlayer.isPlaying();
        } else if (mpvPlayerView != null) {
            paused = mpvPlayerView.isPaused();
        }
        if (!paused) {
            userPaused = false;
        }
        updatePlayPauseIcon(paused);
    }

    private void postPositionUpdate() {
        runOnUi(() -> {
            updatePosition();
        });
    }

    /**
     * Ticks every second, starting after 1 s, on a Timer thread, so each update is passed to the
     * UI thread. The null check lets onResume restart the timer after onPause cancelled it without
     * stacking two timers.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            postPositionUpdate();
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Releases ExoPlayer and detaches it from the player view, then runs the callback and clears
     * releasing. View work is skipped once the dialog is dismissed. onPlayerError also calls this
     * directly, without a callback.
     */
    private void releasePlayers(ReleaseCallback releaseCallback) {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (!dismissed) {
            StyledPlayerView playerView = findView(ViewIds.playerView);
            playerView.setVisibility(View.GONE);
            playerView.setPlayer(null);
        }
        if (releaseCallback != null) {
            releaseCallback.onRelease();
        }
        releasing = false;
    }

    /**
     * Tears mpv down off the UI thread. While a file is still loading it waits, up to ten 1 s
     * polls; then it pauses, stops observing, waits 200 ms and destroys the player. The completion
     * step clears releasing, removes the view unless the dialog is dismissed, nulls the field and
     * runs the callback.
     */
    private void releaseMpv(ReleaseCallback releaseCallback) {
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void runInBackground() {
                try {
                    if (mpvPlayerView != null) {
                        // Wait while the file is still loading
                        int retryCount = 10;
                        while (mpvPlayerView.playerState == PlayerState.Loading &&
                                retryCount > 0) {
                            try {
                                Thread.sleep(1_000L);
                                retryCount--;
                            } catch (Exception e) {
                                // Check the state again
                            }
                        }
                        mpvPlayerView.setPaused(true);
                        mpvPlayerView.removeObserver(VideoPlayerDialog.this);
                        Thread.sleep(200);
                        mpvPlayerView.destroy();
                    }
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                releasing = false;
                if (!dismissed) {
                    hideLoadingOnUi();
                    ViewGroup container = findView(ViewIds.playerContainer);
                    if (mpvPlayerView != null) {
                        container.removeView(mpvPlayerView);
                    }
                }
                mpvPlayerView = null;
                if (releaseCallback != null) {
                    releaseCallback.onRelease();
                }
            }
        });
    }

    /**
     * Single entry point for stopping playback before changing item, switching player or closing.
     * With resume on, the position in seconds is saved as a bookmark. A position at or past the
     * duration is saved as 0 so the next open starts over (for example 120 of 120 s), and a
     * position of 0 saves nothing. ExoPlayer, or no player at all, is released immediately; mpv is
     * released on a background task, and the callback runs when that finishes.
     */
    private void releaseAndRun(ReleaseCallback releaseCallback) {
        if (releasing) {
            return;
        }
        releasing = true;
        if (!dismissed) {
            showLoading();
        }
        // Resume playback
        if (resumePlayback) {
            long position = 0;
            long duration = 0;
            if (exoPlayer != null) {
                position = exoPlayer.getCurrentPosition() / 1000;
                duration = exoPlayer.getDuration() / 1000;
            } else if (mpvPlayerView != null) {
                position = (long) mpvPlayerView.getTimePosition();
                duration = (long) mpvPlayerView.getDuration();
            }
            if (position > 0) {
                if (position >= duration) {
                    // Clear Bookmark
                    position = 0;
                }
                PlaybackBookmark bookmark = new PlaybackBookmark(getContext(), serverInfo, selectedMetadata);
                bookmark.setPosition((long) position);
                bookmark.saveBookmark();
            }
        }
        if (exoPlayer != null || mpvPlayerView == null) {
            releasePlayers(releaseCallback);
        }
        if (mpvPlayerView != null) {
            releaseMpv(releaseCallback);
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusState) {

    }

    /**
     * Key handling for TV and tablet. Back hides visible controls and is consumed; with the
     * controls hidden it returns false, leaving back to the dialog's default handling. When
     * nothing or the seek bar has focus, D-pad center toggles play/pause. Left/right down shows
     * the controls and starts a seek session while the key still reaches the seek bar, which moves
     * the thumb 15 s.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (controlsView.getVisibility() == View.VISIBLE) {
                hideControls();
                return true;
            }
        } else {
            View focusedView = null;
            if (getDialog() != null) {
                focusedView = getDialog().getCurrentFocus();
            }
            if (focusedView == null || focusedView.getId() == ViewIds.seekBar) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        togglePlayPause();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Seek position
                        showControls();
                        // Starts a seek session just as a drag would, so the seek bar's progress
                        // changes are recorded as the pending target.
                        onStartTrackingTouch(findView(ViewIds.seekBar));
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Key up ends the session and seeks to the recorded target.
                        onStopTrackingTouch(findView(ViewIds.seekBar));
                        scheduleAutoHide();
                    }
                }
            }
        }

        return false;
    }

    /**
     * At the end of the media, LoopNone closes the dialog. Other modes go through playNext, which
     * replays the item for LoopOne and advances or wraps for LoopAll.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            if (loopMode == LoopMode.LoopNone) {
                dismiss();
            } else {
                playNext();
            }
        }
    }

    /**
     * Any ExoPlayer error, including setup failures from playWithExoPlayer, releases ExoPlayer
     * without a callback and retries the same path with mpv.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Utils.logThrowable(error);
        Utils.logDebug("Fallback  to MPV Player!");
        releasePlayers(null);
        // Play Current With MPV Player
        if (Utils.isNotEmpty(currentPath)) {
            playWithMpv(currentPath);
        }
    }

    /**
     * dismissed is set first, so the final release saves the bookmark but skips view updates.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dismissed = true;
        releaseAndRun(null);
        super.onDismiss(dialog);
    }

    /**
     * Stops the timer, pauses ExoPlayer or turns off mpv's video output, and marks the dialog
     * inactive. It also restores the brightness mode saved at creation if a gesture changed it.
     */
    @Override
    public void onPause() {
        stopProgressTimer();
        if (exoPlayer != null) {
            exoPlayer.pause();
        } else if (mpvPlayerView != null) {
            mpvPlayerView.disableVideo(true);
        }
        active = false;
        // Restore BrightnessMode
        int brightnessMode = readBrightnessMode();
        if (savedBrightnessMode != -1 && brightnessMode != savedBrightnessMode) {
            setBrightnessMode(savedBrightnessMode);
        }
        super.onPause();
    }

    /**
     * Only a resume after onPause restores state. Playback restarts unless the user had paused;
     * for mpv the video surface is refreshed instead of calling play.
     */
    @Override
    public void onResume() {
        if (active) {
            super.onResume();
            return;
        }
        // Restore state after returning from the background
        active = true;
        hideControls();
        refreshState();
        if (!userPaused) {
            if (exoPlayer != null) {
                exoPlayer.play();
            } else if (mpvPlayerView != null) {
                // Refresh player surface
                mpvPlayerView.refreshVideo();
            }
        }
        startProgressTimer();
        super.onResume();
    }

    /**
     * Cancels the pending auto-hide, gives up audio focus and stops the HTTP server that
     * playMetadata starts for remote files.
     */
    @Override
    public void onDestroy() {
        hideHandler.removeCallbacks(autoHideRunnable);
        if (audioManager != null && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        // HttpServer Stop
        HttpServerManager.getInstance().stopServer();
        super.onDestroy();
    }

    /**
     * Returns -1 when the setting cannot be read, which onPause treats as nothing to restore.
     */
    private int readBrightnessMode() {
        final Context context = this.requireContext();
        int brightnessMode = -1;
        try {
            brightnessMode = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return brightnessMode;
    }

    private void setBrightnessMode(int brightnessMode) {
        final Context context = this.requireContext();
        try {
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    brightnessMode);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Returns null once the fragment has no view.
     */
    private <T extends View> T findView(int id) {
        View v = this.getView();
        if (v != null) {
            return v.findViewById(id);
        }
        return null;
    }

    /**
     * Sets menuOpen to hold off auto-hide until an item is picked or the popup closes. The items
     * map to speeds 0.5, 1.5, 2 and 3; any other item gives 1.0.
     */
    public void showSpeedMenu(View anchor) {
        menuOpen = true;
        Context context = anchor.getContext();
        PopupMenu popup = new PopupMenu(context, anchor);
        Menu popupMenu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(MenuRes.speedMenu, popupMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                double speed = 1.0f;
                if (item.getItemId() == ViewIds.speedHalfItem) {
                    speed = 0.5f;
                } else if (item.getItemId() == ViewIds.speed1_5Item) {
                    speed = 1.5f;
                } else if (item.getItemId() == ViewIds.speed2Item) {
                    speed = 2.0f;
                } else if (item.getItemId() == ViewIds.speed3Item) {
                    speed = 3.0f;
                }
                applySpeed(speed);
                menuOpen = false;
                return true;
            }
        });

        popup.setOnDismissListener(menu -> menuOpen = false);
        popup.show();
    }

    /**
     * Applies the speed to whichever player is active.
     */
    private void applySpeed(double speed) {
        userInteracted = true;
        if (exoPlayer != null) {
            exoPlayer.setPlaybackSpeed((float) speed);
        } else if (mpvPlayerView != null) {
            mpvPlayerView.setSpeed(speed);
        }
    }

    /**
     * mpv event callback. UI changes made from here go through runOnUi.
     */
    @Override
    public void event(int eventId) {
        // MPV_EVENT_SHUTDOWN
        if (eventId == 1) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
        // MPV_EVENT_END_FILE
        if (eventId == 7) {
            // Marks the player state Unknown, which keeps next and previous disabled until a file
            // loads again. With a loop mode, the next item plays only when the position is within
            // 2 s of the duration, so an end reported mid-file does not advance. Example: 598 of
            // 600 s advances, 300 of 600 s does not.
            mpvPlayerView.playerState = PlayerState.Unknown;
            hideLoadingOnUi();
            updatePlayPauseIcon(true);

            if (loopMode == LoopMode.LoopNone) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            } else {
                if (mpvPlayerView != null) {
                    int position = mpvPlayerView.getTimePosition();
                    int duration = mpvPlayerView.getDuration();
                    if (Math.abs(duration - position) <= 2) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                playNext();
                            }
                        });
                    }
                }
            }
        }
        // MPV_EVENT_START_FILE
        if (eventId == 6) {
            // The Loading state holds off next and previous clicks and makes releaseMpv wait
            // before destroying the player.
            mpvPlayerView.playerState = PlayerState.Loading;
        }
        // MPV_EVENT_FILE_LOADED
        if (eventId == 8) {
            // Once the file has loaded, the icon, subtitles and spinner are updated, and next and
            // previous are enabled from here on.
            mpvPlayerView.playerState = PlayerState.Loaded;
            updatePlayPauseIcon(mpvPlayerView.isPaused());
            Utils.logDebug("Player File Loaded:" + selectedMetadata.getName());
            // File & playback loaded
            loadMpvSubtitles();
            hideLoadingOnUi();
        }
        // MPV_EVENT_PLAYBACK_RESTART
        if (eventId == 21) {
            updatePlayPauseIcon(mpvPlayerView.isPaused());
        }
    }

    @Override
    public void eventProperty(@NonNull String property, @NonNull String value) {
    }

    /**
     * A track-list change refreshes mpv's track list; new video parameters apply the requested
     * orientation again.
     */
    @Override
    public void eventProperty(@NonNull String property) {
        // Skip while the dialog is paused
        if (!active) {
            return;
        }
        runOnUi(() -> {
            if (property.equals("track-list")) {
                // Refresh Track List
                if (mpvPlayerView != null) {
                    mpvPlayerView.refreshTracks();
                }
            } else if (property.equals("video-params")) {
                applyOrientation();
            }
        });
    }

    /**
     * Only duration changes are used, and none while a seek is in progress.
     */
    @Override
    public void eventProperty(@NonNull String property, long value) {
        // Skip while the dialog is paused
        if (!active) {
            return;
        }
        runOnUi(() -> {
            if (!seeking) {
                if (property.equals("time-pos")) {
                    // Position, in seconds
                } else if (property.equals("duration")) {
                    updateDuration();
                }
            }
        });
    }

    /**
     * mpv's pause property drives the play/pause icon.
     */
    @Override
    public void eventProperty(@NonNull String property, boolean value) {
        // Skip while the dialog is paused
        if (!active) {
            return;
        }
        runOnUi(() -> {
            if (property.equals("pause")) {
                updatePlayPauseIcon(value);
            }
        });
    }
}
