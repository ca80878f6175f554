/*
 * An overlay that stores a volume and its maximum, and shows the volume as a percentage with one
 * of four icons. setMaxVolume must be given a positive value before setText, since it divides by
 * it.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.common.ViewIds;
import app.common.ViewIds2;

import java.util.Locale;

public class VolumeOverlay extends LinearLayout {
  private float volume;
  private float maxVolume;

  public VolumeOverlay(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public float getVolume() {
    return volume;
  }

  public void setMaxVolume(float maxVolume) {
    this.maxVolume = maxVolume;
  }

  /**
   * Displays the argument without storing it, which is setVolume's job. For example, 7 of 15 gives
   * 46.7, truncated to 46%, which shows the medium icon. The ranges are 0 or below for mute, 1–29
   * low, 30–69 medium and 70 or more high.
   */
  public void setText(float volume) {
    TextView tvVolume = findViewById(ViewIds2.volumeText);
    ImageView ivVolume = findViewById(ViewIds2.volumeIcon);
    int percentVolume = (int)(volume / maxVolume * 100.0f);
    tvVolume.setText(String.format(Locale.getDefault(), "%d%s", percentVolume, "%"));
    if(percentVolume <= 0) {
      ivVolume.setImageResource(ViewIds.volumeMuteIcon);
    } else if(percentVolume < 30) {
      ivVolume.setImageResource(ViewIds.volumeLowIcon);
    } else if(percentVolume < 70) {
      ivVolume.setImageResource(ViewIds.volumeMediumIcon);
    } else {
      ivVolume.setImageResource(ViewIds.volumeHighIcon);
    }
  }

  public void setVolume(float volume) {
    this.volume = volume;
  }
}
