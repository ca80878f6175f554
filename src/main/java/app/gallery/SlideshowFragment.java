/*
 * Plays a slideshow of the files inherited from the parent dialog. startSlideshow builds a
 * playlist that starts at the selected item and may be shuffled. A Timer then calls showNextImage
 * every interval seconds on its own thread; that method loads a scaled bitmap and posts a
 * cross-fade to the UI thread. For remote storage, a background job downloads up to ten items
 * ahead of the current position. The volatile state field is shared by the timer thread, the
 * prefetch job and the click handlers. A second Timer hides the controls every five seconds, and
 * on dismiss the item last shown is reported to the listener.
 */
package app.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.ColorIds;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialog.FileActionDialogFragment;
import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlideshowFragment extends FileActionDialogFragment {
    /**
     * Rebuilt by each startSlideshow call, then read by the timer thread, the prefetch job and
     * onDismiss.
     */
    private List<Metadata> playlist;

    /**
     * Index of the next item to show, so after an item is shown it points one past it. The timer
     * thread writes it and the prefetch job reads it.
     */
    private int position;
    private int layoutMode;

    /**
     * Volatile because the timer thread and the prefetch job read it while click handlers on the
     * UI thread change it.
     */
    private volatile PlaybackState state = PlaybackState.Playing;
    private Timer advanceTimer;
    private Timer hideTimer;
    /**
     * Set when a tap on the image brings the controls back. The next auto-hide tick then clears it
     * instead of hiding them, so the controls stay up for at least one more tick.
     */
    private boolean resumePending;

    /**
     * Runs on the advance timer's thread, so all view work is posted to the UI thread and first
     * rechecks getView. While paused or stopped it only brings the controls back. At the end of
     * the list it wraps to 0 and, unless repeat is on, pauses and shows the play icon. A tick that
     * wraps shows nothing, so with repeat on the first item appears one interval later.
     */
    private void showNextImage() {
        if (state == PlaybackState.Paused || state == PlaybackState.Stopped) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null)
                            return;
                        exitFullscreen();
                    }
                });
            }
            return;
        }
        else if (position >= playlist.size()) {
            position = 0;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (!prefs.getBoolean("slideshow_repeat", false)) {
                state = PlaybackState.Paused;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View root = getView();
                            if (root == null)
                                return;
                            ImageButton playPauseButton = root.findViewById(ViewIds2.playPauseButton);
                            playPauseButton.setImageResource(ViewIds.playIcon);
                        }
                    });
                }
            }
            return;
        }

        final Metadata metadata = playlist.get(position);
        // position advances for an item whose file is available. A missing local file is skipped,
        // and a remote item not yet available is retried on the next tick.
        if (isMetadataReachable(metadata)) {
            // Decoding happens here on the timer thread, so the UI thread only swaps the finished
            // bitmap.
            final ScaledImageLoader imageLoader = new ScaledImageLoader(getContext(), serverInfo, metadata);
            final Bitmap bitmap = imageLoader.getScreenBitmap();
            // Without an activity nothing can be posted, and position is left unchanged.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View root = getView();
                    ImageView imageView = root != null ? root.findViewById(ViewIds2.slideImage) : null;
                    if (imageView != null && bitmap != null) {
                        // Fades out over 500 ms, swaps the bitmap when the fade ends and fades
                        // back in over 500 ms, so a change takes one second. A null bitmap leaves
                        // the old image in place, yet position still advances below.
                        imageView.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imageView.setImageBitmap(bitmap);
                                imageView.animate().alpha(1.0f).setDuration(500).setListener(null);
                            }
                        });
                    }
                }
            });

            position++;
        } else if (serverInfo.getProtocolType() == StorageProtocol.ProtocolTypeLocal || serverInfo.getProtocolType() == StorageProtocol.ProtocolTypeMediaStore) {
            // A missing local file does not come back, so it is skipped.
            position++;
        }
    }

    /**
     * Walks a cursor i over a window of ten items starting at position, downloading each item
     * whose local copy needs an update. When i reaches position + 10 or the end of the list, it
     * sleeps a second per pass, so the window slides forward as showNextImage advances position.
     * Only Stopped ends the loop; while Paused it keeps polling. Example: at position 4 with 30
     * items, i runs from 4 to 13, then waits until position reaches 5 to fetch item 14.
     */
    private void prefetchThumbnails() {
        BackgroundTasks.runJob(new BackgroundTasks.Job() {
            @Override
            public void execute() {
                int i = position;
                while (state != PlaybackState.Stopped) {
                    if (i < position + 10 && i < playlist.size()) {
                        Metadata metadata = playlist.get(i);
                        FileClient remoteClient = MetadataHelper.getFileClient(getActivity(), serverInfo);
                        Metadata localMetadata = MetadataHelper.getLocalMetadata(getContext(), metadata, serverInfo, false);
                        if (remoteClient.needsUpdate(metadata, localMetadata)) {
                            remoteClient.download(metadata, localMetadata, null);
                        }
                        i++;
                    } else {
                        // The next item to show is fetched again if its earlier download failed.
                        if (position < playlist.size() && !isMetadataReachable(playlist.get(position))) {
                            // Restarting from position rechecks the following items as well, but
                            // those already current are skipped because needsUpdate is false for
                            // them.
                            i = position;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                    }
                }
            }
        });
    }

    private void startAdvanceTimer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The interval is stored as a string such as "3" and is converted to milliseconds below.
        // The delay of 0 shows the first image as soon as the slideshow starts.
        int intervalSeconds = Integer.valueOf(prefs.getString("slideshow_interval", "3"));

        // Each start creates a new Timer, because a cancelled Timer cannot schedule again;
        // cancelAdvanceTimer clears the old one.
        advanceTimer = new Timer();
        advanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNextImage();
            }
        }, 0, (intervalSeconds * 1000));
    }

    /**
     * Every five seconds, starting at once, asks the UI thread to hide the controls if they are
     * showing. enterFullscreen does nothing unless playback is Playing, so a paused slideshow
     * keeps its controls.
     */
    private void startAutoHideTimer() {
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!fullscreen) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null)
                                return;
                            if (!resumePending) {
                                enterFullscreen();
                            } else {
                                resumePending = false;
                            }
                        }
                    });
                }
            }
        }, 0, 5000);
    }

    private void cancelAdvanceTimer() {
        if (advanceTimer != null) {
            advanceTimer.cancel();
            advanceTimer = null;
        }
    }

    private void cancelAutoHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.colorBackground));
            getDialog().getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorBackground));

            // Lays the content out behind the status and navigation bars and uses immersive mode,
            // so hidden bars stay hidden until the user swipes.
            final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;

            getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        View fragmentView = inflater.inflate(StringIds.slideshowLayout, container, false);
        return fragmentView;
    }

    /**
     * Stops the advance timer, the prefetch loop and the hide timer, then reports the item last
     * shown. Because position points one past that item, position - 1 is reported. A result below
     * 0, as when position is 0, becomes 0. Example: after items 0 to 2 are shown, position is 3
     * and item 2 is reported.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopSlideshow();
        cancelAutoHideTimer();
        if (listener != null) {
            int selected = position - 1;
            if (selected < 0 || selected >= playlist.size()) {
                selected = 0;
            }
            final Metadata selectedMetadata = playlist.get(selected);
            listener.onItemAction(selectedMetadata, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        startSlideshow();
        startAutoHideTimer();

        layoutMode = AppHelper.getImageMaxSize();

        ImageButton closeButton = getView().findViewById(ViewIds2.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopped also ends the prefetch loop, and onDismiss then cancels both timers.
                state = PlaybackState.Stopped;
                dismiss();
            }
        });

        ImageButton settingsButton = getView().findViewById(ViewIds2.settingsButton);
        settingsButton.setColorFilter(getResources().getColor(android.R.color.white));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops while the settings dialog is open. Its CompleteListener fires on
                // dismiss and calls startSlideshow, which rebuilds the playlist with the new
                // shuffle, repeat and interval values but keeps position. That restart also sets
                // state back to Playing, even if the slideshow had been paused.
                SlideshowSettingsFragment settingsFragment = new SlideshowSettingsFragment();
                if (!AppHelper.isLargeDisplay(getContext())) {
                    settingsFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogStyle);
                }

                settingsFragment.setCompleteListener(new SlideshowSettingsFragment.CompleteListener() {
                    @Override
                    public void onComplete() {
                        startSlideshow();
                    }
                });

                settingsFragment.show(getParentFragmentManager(), "SlideshowSettingsFragment");
                stopSlideshow();
            }
        });

        ImageView slideImageView = getView().findViewById(ViewIds2.slideImage);
        slideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the controls are hidden shows them and sets resumePending, so the
                // next auto-hide tick skips once. A tap while they are shown hides them.
                if (fullscreen) {
                    exitFullscreen();
                    resumePending = true;
                } else {
                    enterFullscreen();
                }
            }
        });

        final ImageButton playPauseButton = getView().findViewById(ViewIds2.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resuming also hides the controls at once. While paused the advance timer keeps
                // ticking, but showNextImage only exits full screen.
                if (state == PlaybackState.Playing) {
                    state = PlaybackState.Paused;
                    playPauseButton.setImageResource(ViewIds.playIcon);
                } else {
                    state = PlaybackState.Playing;
                    playPauseButton.setImageResource(ViewIds.pauseIcon);
                    enterFullscreen();
                }
            }
        });
    }

    @Override
    protected void enterFullscreen() {
        // Controls are hidden only during playback, so the play button stays reachable when paused
        // or stopped.
        if (!fullscreen && state == PlaybackState.Playing) {
            super.enterFullscreen();

            // Hide play/pause button
            getView().findViewById(ViewIds2.playPauseButton).setVisibility(View.GONE);
        }
    }

    @Override
    protected void exitFullscreen() {
        if (fullscreen) {
            super.exitFullscreen();

            // Show play/pause button
            getView().findViewById(ViewIds2.playPauseButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rotates the inherited list so it starts at selectionIndex and wraps around: with five items
     * and selectionIndex 2, the order is 2, 3, 4, 0, 1. When shuffle is enabled, that order is
     * discarded entirely.
     */
    private List<Metadata> buildPlaylist() {
        List<Metadata> metadataList = new ArrayList<>();
        for (int i = selectionIndex; i < this.metadataList.size(); i++) {
            metadataList.add(this.metadataList.get(i));
        }
        for (int i = 0; i < selectionIndex; i++) {
            metadataList.add(this.metadataList.get(i));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("slideshow_shuffle", false)) {
            Collections.shuffle(metadataList);
        }
        return metadataList;
    }

    /**
     * Local and media-store items count as reachable when a file exists at their path.
     */
    private boolean isMetadataReachable(Metadata metadata) {
        if (serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeLocal && serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeMediaStore) {
            FileClient remoteClient = MetadataHelper.getFileClient(getActivity(), serverInfo);
            Metadata localMetadata = MetadataHelper.getLocalMetadata(getContext(), metadata, serverInfo, false);

            // A remote file counts once its local copy needs no update
            return !remoteClient.needsUpdate(metadata, localMetadata);
        } else {
            return new File(metadata.getPath()).exists();
        }
    }

    /**
     * Prefetching starts only for remote storage, since local files need no download. Position is
     * not reset, so a restart continues from the same index in the newly built order.
     */
    public void startSlideshow() {
        state = PlaybackState.Playing;
        playlist = buildPlaylist();

        if (serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeLocal && serverInfo.getProtocolType() != StorageProtocol.ProtocolTypeMediaStore) {
            prefetchThumbnails();
        }

        // Kick off auto play slideshow
        startAdvanceTimer();
    }

    /**
     * Stopped ends the prefetch job's loop as well as the advance timer; the hide timer keeps
     * running.
     */
    public void stopSlideshow() {
        state = PlaybackState.Stopped;
        cancelAdvanceTimer();
    }

    /**
     * Paused and Stopped act the same in showNextImage and enterFullscreen; only the prefetch loop
     * tells them apart, ending on Stopped and polling on Paused.
     */
    private enum PlaybackState {
        Playing,
        Paused,
        Stopped
    }
}
