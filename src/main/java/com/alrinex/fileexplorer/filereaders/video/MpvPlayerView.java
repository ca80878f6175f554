/*
 * Drives the MPVLib native player through a SurfaceView. initialize creates and configures the
 * player, sets up property observers and registers this view for surface callbacks. The surface
 * callbacks attach and detach the output surface and re-select video track 1. play loads filePath
 * while playerState is Unknown. refreshTracks turns mpv's track-list into labelled per-type lists
 * that the getters and track setters rely on. destroy releases the native player only if
 * initialize ran.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.prefs.AppPreferences;
import app.util.Utils;

import com.alrinex.mpv.MPVLib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MpvPlayerView extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Stays null until initialize sets it to Unknown. destroy uses null to skip releasing a player
   * that was never created.
   */
  public PlayerState playerState;
  /**
   * True between surfaceCreated and surfaceDestroyed. destroy detaches the surface only while this
   * is true.
   */
  public boolean surfaceReady = false;
  /**
   * Stays null until refreshTracks runs. It then holds the keys "audio", "video" and "sub", and
   * each list starts with a placeholder Track(-1, "None").
   */
  Map<String, ArrayList<Track>> tracksByType;
  String filePath = null;

  public MpvPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void configureOptions() {
    MPVLib.setOptionString("aid", "auto");
    MPVLib.setOptionString("vid", "auto");
    MPVLib.setOptionString("sid", "auto");
    MPVLib.setOptionString("video-aspect", "-1");
    MPVLib.setOptionString("video-rotate", "0");

    MPVLib.setOptionString("video_scale", "scale");
    MPVLib.setOptionString("video_scale_param1", "scale-param1");
    MPVLib.setOptionString("video_scale_param2", "scale-param2");

    MPVLib.setOptionString("video_downscale", "dscale");
    MPVLib.setOptionString("video_downscale_param1", "dscale-param1");
    MPVLib.setOptionString("video_downscale_param2", "dscale-param2");

    MPVLib.setOptionString("video_tscale", "tscale");
    MPVLib.setOptionString("video_tscale_param1", "tscale-param1");
    MPVLib.setOptionString("video_tscale_param2", "tscale-param2");

    MPVLib.setOptionString("deband", "no");
    MPVLib.setOptionString("video-sync", "audio");
    MPVLib.setOptionString("gpu-debug", "no");

    MPVLib.setOptionString("vd-lavc-skiploopfilter", "nonkey");
    MPVLib.setOptionString("vd-lavc-software-fallback", "yes");

    // Font sizes below 30 are raised to 30, so a stored 20 becomes 30.
    int subSize = AppPreferences.getIntPref(getContext(), "player_subtitle_fontsize");
    if(subSize < 30) subSize = 30;
    MPVLib.setOptionString("sub-font-size", String.valueOf(subSize));

    MPVLib.setOptionString("vo", "gpu");
    MPVLib.setOptionString("gpu-context", "android");
    MPVLib.setOptionString("hwdec", "mediacodec-copy");
    MPVLib.setOptionString("tls-verify", "no");

    MPVLib.setOptionString("input-default-bindings", "yes");

    // 32 * 1024 * 1024 = 33554432 bytes, used for both the forward and the backward demuxer limit.
    MPVLib.setOptionString("demuxer-max-bytes", String.valueOf(32 * 1024 * 1024));
    MPVLib.setOptionString("demuxer-max-back-bytes", String.valueOf(32 * 1024 * 1024));
  }

  /**
   * Registers these properties for change notifications, which go to observers added through
   * addObserver.
   */
  private void observeProperties() {
    // mpv formats: 4 = int64, 3 = flag, 0 = none
    MPVLib.observeProperty("time-pos", 4);
    MPVLib.observeProperty("duration", 4);
    MPVLib.observeProperty("pause", 3);
    MPVLib.observeProperty("track-list", 0);
    MPVLib.observeProperty("video-params", 0);
    MPVLib.observeProperty("playlist-pos", 0);
    MPVLib.observeProperty("playlist-count", 0);
  }

  /**
   * Requires setFilePath first. Only the Unknown state triggers loadfile. In any other state,
   * selecting video track 1 brings video output back, for example after disableVideo.
   */
  public void play() {
    if (playerState == PlayerState.Unknown) {
      MPVLib.command(new String[] { "loadfile", filePath });
    } else {
      MPVLib.setPropertyInt("vid", 1);
    }
  }

  void addObserver(MPVLib.EventObserver o) {
    MPVLib.addObserver(o);
  }

  public void togglePause() {
    MPVLib.command(new String[] { "cycle", "pause" });
  }

  /**
   * The callback is removed before the native player is torn down, so later surface events don't
   * call into a destroyed player.
   */
  public void destroy() {
    if(playerState != null) {
      getHolder().removeCallback(this);
      if(surfaceReady) MPVLib.detachSurface();
      MPVLib.destroy();
    }
  }

  /**
   * Returns the live list, or throws NullPointerException if refreshTracks has not run yet.
   */
  public List<Track> getAudioTracks() {
    return tracksByType.get("audio");
  }

  /**
   * If the property can't be read, or an absent value fails to unbox, the exception is caught and
   * 0 is returned. getTimePosition does the same.
   */
  public int getDuration() {
    try {
      return MPVLib.getPropertyInt("duration");
    } catch (Exception e){
      return 0;
    }
  }

  public Boolean isPaused() {
    return MPVLib.getPropertyBoolean("pause");
  }

  public List<Track> getSubtitleTracks() {
    return tracksByType.get("sub");
  }

  public int getTimePosition() {
    try {
      return MPVLib.getPropertyInt("time-pos");
    } catch (Exception e){
      return 0;
    }
  }

  public List<Track> getVideoTracks() {
    return tracksByType.get("video");
  }

  /**
   * Must run before play or any other player call. The config options are set before MPVLib.init,
   * and configureOptions and the observers come after it.
   */
  public void initialize() {
    playerState = PlayerState.Unknown;

    getHolder().addCallback(this);
    MPVLib.create(getContext());

    MPVLib.setOptionString("config", "yes");
    MPVLib.setOptionString("config-dir", getContext().getFilesDir().getPath());
    MPVLib.init();

    configureOptions();

    observeProperties();
  }

  /**
   * Index 0 is always the "None" placeholder, so index 1 is the first real subtitle. If there is
   * only the placeholder, nothing changes.
   */
  public void selectDefaultSubtitle() {
    List<Track> subTracks = getSubtitleTracks();
    if(subTracks.size()>1) {
      setSubtitleTrack(subTracks.get(1).id);
    }
  }

  /**
   * Each file is added with the "auto" flag, and then the track lists are rebuilt. An exception
   * stops the loop and is only logged, so files already added stay loaded.
   */
  public void addSubtitles(List<File> subPaths) {
    try {
      if(subPaths == null || subPaths.size()<=0)return;
      for(int i=0;i<subPaths.size();i++) {
        MPVLib.command(new String[]{"sub-add", subPaths.get(i).getPath(), "auto"});
      }
      refreshTracks();
    } catch (Exception e) {
      Utils.logThrowable(e);
    }
  }

  /**
   * Reuses the same map on every call. Because each list is cleared and re-seeded with the
   * placeholder, repeated calls don't pile up duplicates. Track types other than the three keys
   * are logged and skipped.
   */
  public void refreshTracks() {
    if(tracksByType == null) {
      tracksByType = new HashMap<String, ArrayList<Track>>();
      tracksByType.put("audio", new ArrayList<Track>());
      tracksByType.put("video", new ArrayList<Track>());
      tracksByType.put("sub", new ArrayList<Track>());
    }

    for (String key : tracksByType.keySet()) {
      tracksByType.get(key).clear();
      tracksByType.get(key).add(new Track(-1, "None"));
    }

    int count = MPVLib.getPropertyInt("track-list/count");
    /* cycle through the tracks */
    for (int i = 0; i < count; i++) {
      String type = MPVLib.getPropertyString("track-list/" + i + "/type");
      if (!tracksByType.containsKey(type)) {
        Utils.logDebug("Got unknown track type:" + type);
        continue;
      }

      String mpvId = "track-list/" + i + "/";
      Integer trackId = MPVLib.getPropertyInt(mpvId + "id");
      // A missing id becomes 0, and setAudioTrack and the other setters treat 0 as "auto".
      if(trackId == null) trackId = 0;
      String trackName = MPVLib.getPropertyString(mpvId + "title");
      String language = MPVLib.getPropertyString(mpvId + "lang");
      String codec = MPVLib.getPropertyString(mpvId + "codec");

      // For example, audio track 2 with language "eng", codec "aac", 2 channels and 48000 Hz
      // becomes "Track 2 [eng]aac 2ch 48000Hz".
      String buffer = "Track "+trackId + " ";
      switch (type) {
        case "video":
          if(!Utils.isNullOrEmpty(trackName)) {
            buffer += trackName ;
          }
          break;
        case "audio":
          if(!Utils.isNullOrEmpty(language)) {
            buffer += "["+language+"]";
          }
          if(!Utils.isNullOrEmpty(codec)) {
            buffer += codec;
          }
          Integer channelCount = MPVLib.getPropertyInt(mpvId + "demux-channel-count");
          if (channelCount != null && channelCount > 0)
            buffer += " "+channelCount+"ch";
          Integer sampleRate = MPVLib.getPropertyInt(mpvId + "demux-samplerate");
          if (sampleRate != null && sampleRate > 0)
            buffer += " "+sampleRate+"Hz";
          break;
        case "sub":
          // Subtitle labels drop the "Track" prefix. Untitled subtitles are numbered by their list
          // position i, not by trackId, so the fourth entry reads "Sub 3 ".
          if(Utils.isNullOrEmpty(trackName)) {
            buffer = "Sub " + i + " ";
          } else {
            buffer = trackName;
          }
          break;
      }

      Track track = new Track(trackId, buffer);
      tracksByType.get(type).add(track);
    }
  }

  /**
   * id is the mpv track id passed to the set*Track methods. The placeholder's -1 maps to "no".
   */
  static class Track {
    public Integer id;
    public String title;

    public Track(Integer id, String title) {
      this.id = id;
      this.title = title;
    }
  }

  /**
   * Unselects video without detaching the surface. play or refreshVideo selects track 1 again.
   */
  public void disableVideo(Boolean pausePlayback) {
    MPVLib.setPropertyString("vid", "no");
    if(pausePlayback) {
      setPaused(true);
    }
  }

  /**
   * Selects video track 1 only when a surface exists and is valid, which avoids drawing with no
   * target.
   */
  public void refreshVideo() {
    if(getHolder().getSurface() != null) {
      if (getHolder().getSurface().isValid()) {
        MPVLib.setPropertyInt("vid", 1);
      }
    }
  }

  void removeObserver(MPVLib.EventObserver o) {
    MPVLib.removeObserver(o);
  }

  /**
   * Sets the "start" option rather than seeking, passing the value as a decimal string.
   */
  public void setStartTime(long startTime) {
    MPVLib.setOptionString("start", String.valueOf(startTime));
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Reports the new size to mpv as width x height, for example "1920x1080".
    MPVLib.setPropertyString("android-surface-size", String.format(Locale.getDefault(), "%dx%d", width, height));
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The surface is attached and surfaceReady set before video is re-selected, so mpv has a
    // target when the track comes back.
    MPVLib.attachSurface(holder.getSurface());
    surfaceReady = true;

    if(getHolder().getSurface() != null) {
      if (getHolder().getSurface().isValid()) {
        MPVLib.setPropertyInt("vid", 1);
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    MPVLib.detachSurface();
    surfaceReady = false;
  }

  /**
   * A negative track disables audio, 0 lets mpv choose, and a positive value selects that id.
   * setSubtitleTrack and setVideoTrack use the same mapping.
   */
  public void setAudioTrack(int track) {
    if(track < 0)
      MPVLib.setPropertyString("aid", "no");
    else if(track == 0)
      MPVLib.setPropertyString("aid", "auto");
    else
      MPVLib.setPropertyInt("aid", track);
  }

  public void setPaused(Boolean pause) {
    MPVLib.setPropertyBoolean("pause", pause);
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setSpeed(Double speed) {
    MPVLib.setPropertyDouble("speed", speed);
  }

  public void setSubtitleTrack(int track) {
    if(track < 0)
      MPVLib.setPropertyString("sid", "no");
    else if(track == 0)
      MPVLib.setPropertyString("sid", "auto");
    else
      MPVLib.setPropertyInt("sid", track);
  }

  public void setTimePosition(Integer time) {
    MPVLib.setPropertyInt("time-pos", time);
  }

  public void setVideoTrack(int track) {
    if(track < 0)
      MPVLib.setPropertyString("vid", "no");
    else if(track == 0)
      MPVLib.setPropertyString("vid", "auto");
    else
      MPVLib.setPropertyInt("vid", track);
  }

}
