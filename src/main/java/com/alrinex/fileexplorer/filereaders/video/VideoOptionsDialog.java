/*
 * Presents a full-screen options panel for whichever video player it was given: an ExoPlayer with
 * its StyledPlayerView, or an mpv-based view. Each button opens a follow-up dialog. The track and
 * scaling dispatchers prefer the ExoPlayer path when exoPlayer is non-null and otherwise fall back
 * to mpv; with neither player, the click does nothing. Exo choices rebuild the player's
 * TrackSelectionParameters from its current track groups, while mpv choices go through
 * MpvPlayerView or MPVLib option strings. Repeat mode and subtitle size are also saved through
 * AppPreferences, and touching the top or bottom dismiss areas closes the panel.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.common.ColorIds;
import app.prefs.AppPreferences;
import app.util.Utils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.alrinex.mpv.MPVLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Options dialog for the video player: repeat mode, tracks, subtitle size and scaling.
 */
public class VideoOptionsDialog extends DialogFragment implements View.OnTouchListener {
    // region Fields
    private final MpvPlayerView mpvPlayerView;

    /**
     * When non-null, this selects the ExoPlayer branch in the track and scaling dispatchers, even
     * if mpvPlayerView is also set.
     */
    private final ExoPlayer exoPlayer;

    /**
     * Receives resize-mode changes and the live subtitle size; the resize dialog is only reached
     * through the exoPlayer branch.
     */
    private final StyledPlayerView playerView;

    /**
     * Receives the chosen repeat-mode index. When it is null, onViewCreated dismisses the dialog,
     * which is what happens to an instance made by the no-arg constructor.
     */
    private final RepeatModeListener repeatListener;
    // endregion

    // region Constructor
    public VideoOptionsDialog() {
        // Leaves every dependency null; the fragment framework uses this constructor when
        // re-creating the dialog, and onViewCreated then dismisses it.
        this(null, null, null, null);
    }

    public VideoOptionsDialog(StyledPlayerView playerView, ExoPlayer exoPlayer, MpvPlayerView mpvPlayerView, RepeatModeListener repeatListener) {
        this.playerView = playerView;
        this.exoPlayer = exoPlayer;
        this.mpvPlayerView = mpvPlayerView;
        this.repeatListener = repeatListener;
    }
    // endregion

    // region Private Methods
    private void showAspectRatioDialog() {
        Context context = requireContext();
        // Index 0 is the localized default label. The other labels double as the values sent to
        // mpv's video-aspect option; for example, picking 16:9 sends the string 16:9.
        String[] aspectRatios = {getString(ResourceIdsPrimary.scaleDefault), "4:3", "16:9", "16:10", "21:9", "1:1"};

        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.scaleTitle)
                .setItems(aspectRatios, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        // Reset back to default
                        if (option == 0) MPVLib.setOptionString("video-aspect", "-1");
                        else
                            MPVLib.setOptionString("video-aspect", aspectRatios[option]);
                    }
                })
                .create().show();
    }
    /**
     * The clicked position indexes back into the same trackList that produced the titles, so
     * titles and tracks stay aligned by index, and mpv receives the track id rather than the
     * position.
     */
    private void showMpvAudioTracks() {
        final List<MpvPlayerView.Track> trackList = mpvPlayerView.getAudioTracks();
        String[] titles = new String[trackList.size()];

        for (int i = 0; i < trackList.size(); i++)
            titles[i] = trackList.get(i).title;

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.audioTracksTitle)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        MpvPlayerView.Track track = trackList.get(option);
                        mpvPlayerView.setAudioTrack(track.id);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    // Cancel needs no action because AlertDialog dismisses itself after a button
                    // click.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }
    /**
     * Follows the same pattern as the audio list, with the chosen id passed to setSubtitleTrack.
     */
    private void showMpvSubtitleTracks() {
        final List<MpvPlayerView.Track> trackList = mpvPlayerView.getSubtitleTracks();
        String[] titles = new String[trackList.size()];

        for (int i = 0; i < trackList.size(); i++) {
            titles[i] = trackList.get(i).title;
        }

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.subtitleTracksTitle)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        MpvPlayerView.Track track = trackList.get(option);
                        mpvPlayerView.setSubtitleTrack(track.id);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }
    /**
     * Follows the same pattern as the audio list, with the chosen id passed to setVideoTrack.
     */
    private void showMpvVideoTracks() {
        final List<MpvPlayerView.Track> trackList = mpvPlayerView.getVideoTracks();
        String[] titles = new String[trackList.size()];

        for (int i = 0; i < trackList.size(); i++) {
            titles[i] = trackList.get(i).title;
        }

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.subtitleTracksTitle)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        MpvPlayerView.Track track = trackList.get(option);
                        mpvPlayerView.setVideoTrack(track.id);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }
    /**
     * The item order Off, One, All defines the stored integers 0, 1 and 2, and the saved
     * preference preselects the matching entry.
     */
    private void showRepeatModeDialog() {
        Context context = requireContext();
        int currentRepeatMode = AppPreferences.getIntPref(context, "VIDEO_REPEAT_MODE");

        String[] items = {getString(ResourceIdsPrimary.repeatModeOff), getString(ResourceIdsPrimary.repeatModeOne), getString(ResourceIdsPrimary.repeatModeAll)};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                // Save the new setting
                AppPreferences.putIntPref(context, "VIDEO_REPEAT_MODE", option);

                // Called after saving, so the preference already holds the new mode. A
                // single-choice list does not close on its own, which is why the dialog is
                // dismissed explicitly.
                repeatListener.onRepeatModeChanged(option);
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.repeatModeTitle)
                .setSingleChoiceItems(items, currentRepeatMode, listener)
                .create().show();
    }
    /**
     * In each dispatcher the ExoPlayer path wins when both players are set, and with neither
     * player the click is ignored.
     */
    private void showSubtitleTracks() {
        if(exoPlayer != null) {
            showExoTextTracks();
        } else if(mpvPlayerView != null) {
            showMpvSubtitleTracks();
        }
    }
    private void showVideoTracks() {
        if(exoPlayer != null) {
            showExoVideoTracks();
        } else if(mpvPlayerView != null) {
            showMpvVideoTracks();
        }
    }

    /**
     * Exo scales by changing the view's resize mode, while mpv scales by overriding the video
     * aspect ratio.
     */
    private void showScalingOptions()
    {
        if(exoPlayer != null) {
            showResizeModeDialog();
        } else if(mpvPlayerView != null) {
            showAspectRatioDialog();
        }
    }

    private void showAudioTracks() {
        if(exoPlayer != null) {
            showExoAudioTracks();
        } else if(mpvPlayerView != null) {
            showMpvAudioTracks();
        }
    }
    private void showResizeModeDialog() {
        Context context = requireContext();
        String[] scaleNames = {
                getString(ResourceIdsPrimary.scaleDefault),
                getString(ResourceIdsPrimary.scaleZoom),
                getString(ResourceIdsPrimary.scaleFill)
        };

        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.scaleTitle)
                .setItems(scaleNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        // Position 1 zooms and position 2 fills; position 0, or any other
                        // position, falls back to fit.
                        if(option == 1)
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        else if(option == 2)
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        else
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    }
                })
                .create().show();
    }
    /**
     * Offers only groups whose first track is supported. audioGroups is filled in step with
     * audioLanguages, so the clicked position maps to the matching group.
     */
    private void showExoAudioTracks()
    {
        Tracks tracks = exoPlayer.getCurrentTracks();

        List<Tracks.Group> exoAudioGroups = new ArrayList<>();
        final List<Tracks.Group> audioGroups = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                exoAudioGroups.add(group);
            }
        }

        List<String> audioLanguages = new ArrayList<>();

        for (int i = 0; i < exoAudioGroups.size(); i++) {
            Tracks.Group group = exoAudioGroups.get(i);
            if (group.length > 0) {
                if (group.isTrackSupported(0)) { // Checking the first track in the group
                    Format format = group.getTrackFormat(0);
                    // The fallback number is i, the index among all audio groups including skipped
                    // ones. For example, if group 0 is unsupported and group 1 has no language,
                    // the single entry reads Audio Track 1.
                    String language = Utils.isNotEmpty(format.language) ? format.language : String.format(Locale.getDefault(), "Audio Track %d", i);

                    audioLanguages.add(language);
                    audioGroups.add(group); // Add group to the list corresponding to each language
                }
            }
        }

        String[] options = new String[audioLanguages.size()];
        for (int i = 0; i < audioLanguages.size(); i++) {
            options[i] = audioLanguages.get(i);
        }

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.audioTracksTitle)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Tracks.Group audioGroup = audioGroups.get(which);
                        // Forces track 0 of the chosen group. setOverrideForType replaces any
                        // earlier override of the same track type, so repeated choices do not
                        // stack.
                        TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(audioGroup.getMediaTrackGroup(), 0);

                        // Builds on the current parameters, so other selection preferences are
                        // kept.
                        TrackSelectionParameters.Builder params = exoPlayer.getTrackSelectionParameters().buildUpon();
                        params.setOverrideForType(trackSelectionOverride);

                        exoPlayer.setTrackSelectionParameters(params.build());
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Unlike the audio list, every supported track in every text group is listed, by language
     * only, with entry 0 as the off switch. Tracks without a language are skipped, and two tracks
     * sharing a language appear twice but select the same thing.
     */
    private void showExoTextTracks()
    {
        Tracks tracks = exoPlayer.getCurrentTracks();

        List<Tracks.Group> exoTextGroups = new ArrayList<>();

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                exoTextGroups.add(group);
            }
        }

        List<String> textLanguages = new ArrayList<>();
        // Holds index 0, which the click handler treats as disabling subtitles.
        textLanguages.add(getString(ResourceIdsPrimary.subtitlesOff));

        for (int i = 0; i < exoTextGroups.size(); i++) {
            Tracks.Group group = exoTextGroups.get(i);
            for(int trackNum = 0; trackNum < group.length; trackNum++)
            {
                if (group.isTrackSupported(trackNum)) {
                    Format format = group.getTrackFormat(trackNum);

                    if(format.language != null) {
                        textLanguages.add(format.language);
                    }
                }
            }
        }

        String[] options = new String[textLanguages.size()];
        for (int i = 0; i < textLanguages.size(); i++) {
            options[i] = textLanguages.get(i);
        }

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.subtitlesTitle)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A language choice sets a preferred language instead of an override,
                        // which leaves the exact track to ExoPlayer's selector and re-enables the
                        // text track type.
                        TrackSelectionParameters.Builder params = exoPlayer.getTrackSelectionParameters().buildUpon();
                        if(which == 0) {
                            // Disable Subtitles
                            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                        } else{
                            // Set language
                            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setPreferredTextLanguage(options[which]);
                        }

                        exoPlayer.setTrackSelectionParameters(params.build());
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }

    /**
     * Mirrors the audio list: one entry per video group whose first track is supported, labeled by
     * Format.label or by a Video Track fallback numbered by group index.
     */
    private void showExoVideoTracks()
    {
        Tracks tracks = exoPlayer.getCurrentTracks();

        List<Tracks.Group> exoVideoGroups = new ArrayList<>();
        final List<Tracks.Group> videoGroups = new ArrayList<>();

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                exoVideoGroups.add(group);
            }
        }

        List<String> videoLabels = new ArrayList<>();

        for (int i = 0; i < exoVideoGroups.size(); i++) {
            Tracks.Group group = exoVideoGroups.get(i);
            if (group.length > 0) {
                if (group.isTrackSupported(0)) { // Checking the first track in the group
                    Format format = group.getTrackFormat(0);
                    String label = Utils.isNotEmpty(format.label) ? format.label : String.format(Locale.getDefault(), "Video Track %d", i);

                    videoLabels.add(label);
                    videoGroups.add(group); // Add group to the list corresponding to each track
                }
            }
        }

        String[] options = new String[videoLabels.size()];
        for (int i = 0; i < videoLabels.size(); i++) {
            options[i] = videoLabels.get(i);
        }

        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.audioTracksTitle)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Tracks.Group videoGroup = videoGroups.get(which);
                        // Selects only the group's first track, so other tracks in the same group
                        // are never chosen from this list.
                        TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(videoGroup.getMediaTrackGroup(), 0);

                        TrackSelectionParameters.Builder params = exoPlayer.getTrackSelectionParameters().buildUpon();
                        params.setOverrideForType(trackSelectionOverride);

                        exoPlayer.setTrackSelectionParameters(params.build());
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }
    /**
     * Stored sizes below 30 are raised to 30 to match the seek bar minimum; for example, a stored
     * 0 opens at 30.
     */
    private void showSubtitleFontSizeDialog() {
        int defaultSubtitleSize = AppPreferences.getIntPref(getContext(), "player_subtitle_fontsize");
        if(defaultSubtitleSize < 30)
            defaultSubtitleSize = 30;

        // Every seek bar move saves and applies the size at once, with no confirm step. The Exo
        // subtitle view takes the value as pixels, and mpv receives it only when there is no
        // player view with a subtitle view.
        DialogFragment dialog = new SeekBarDialog(new SeekBarDialog.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                // Save the chosen size
                AppPreferences.putIntPref(getContext(), "player_subtitle_fontsize", value);

                // Apply the font size now
                if(playerView != null && playerView.getSubtitleView() != null)
                    playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                else if(mpvPlayerView != null)
                    MPVLib.setOptionString("sub-font-size", Integer.toString(value));
            }
        }, defaultSubtitleSize, 30, 100);

        dialog.show(getParentFragmentManager(), "SeekBarFragment");
    }
    // endregion


    // region Subclasses
    public interface RepeatModeListener
    {
        /**
         * Receives the list position from the repeat dialog: 0 off, 1 one, 2 all.
         */
        void onRepeatModeChanged(int repeatMode);
    }
    // endregion

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog or its window can be null when the fragment is not shown as a dialog, and in
        // that case the window styling is skipped.
        if(getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();

            // Set status bar and nav bar colors
            Context context = requireContext();
            int backgroundColor = ContextCompat.getColor(context, ColorIds.dialogBackground);

            window.setNavigationBarColor(backgroundColor);
            window.setStatusBarColor(backgroundColor);

            window.setBackgroundDrawableResource(ColorIds.dialogBackground);

            // Lets the layout extend under the status and navigation bars; the bar colors set
            // above match the background, so the overlap blends in.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        return inflater.inflate(StringIds.videoOptionsDialog, container, false);
    }

    /**
     * Dismisses on the first event of any kind, including the initial down event, and returns true
     * so the event is consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        dismiss();
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only repeatListener is checked here. A null player is tolerated because each dispatcher
        // skips a player that is absent.
        if (repeatListener == null) {
            dismiss();
            return;
        }

        // Touching the areas around the options dismisses the dialog
        view.findViewById(ViewIds2.dismissTopArea).setOnTouchListener(this);
        view.findViewById(ViewIds2.dismissBottomArea).setOnTouchListener(this);

        // Video Repeat Mode
        view.findViewById(ViewIds2.repeatModeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeatModeDialog();
            }
        });

        // Video Tracks
        view.findViewById(ViewIds2.videoTracksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoTracks();
            }
        });

        // Audio Tracks
        view.findViewById(ViewIds2.audioTracksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAudioTracks();
            }
        });

        // Subtitle Tracks
        view.findViewById(ViewIds2.subtitleTracksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubtitleTracks();
            }
        });

        // Subtitle Font Size
        view.findViewById(ViewIds2.subtitleFontSizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubtitleFontSizeDialog();
            }
        });

        // Adjust Scaling of Video
        view.findViewById(ViewIds2.scalingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScalingOptions();
            }
        });
    }
}
