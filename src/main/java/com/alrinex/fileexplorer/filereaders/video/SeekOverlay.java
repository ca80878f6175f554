/*
 * An overlay that shows seek feedback: a direction icon with the seek offset, the target position,
 * the total duration and a progress bar for callers to update. Each child view is looked up by id
 * on every call, so the inflated layout must contain all of them.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.common.ViewIds;
import app.common.ViewIds2;

import app.prefs.DateUtils;

public class SeekOverlay extends LinearLayout {
  public SeekOverlay(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public ProgressBar getProgressBar() {
    return findViewById(ViewIds2.seekProgressBar);
  }

  /**
   * A negative offset shows its absolute value with the backward icon, so -15 is formatted as 15.
   * Zero and positive offsets use the forward icon.
   */
  public void setDeltaTime(int deltaSec) {
    ImageView iv = findViewById(ViewIds2.seekDirectionIcon);
    String time;
    if(deltaSec < 0) {
      time = DateUtils.formatDuration(Math.abs(deltaSec));
      iv.setImageResource(ViewIds.seekBackwardIcon);
    } else {
      time = DateUtils.formatDuration(deltaSec);
      iv.setImageResource(ViewIds.seekForwardIcon);
    }
    TextView tvSeek = findViewById(ViewIds2.seekDeltaText);
    tvSeek.setText(time);
  }

  /**
   * Formats whole seconds with DateUtils, as setSeekTime does for the position.
   */
  public void setDuration(int d) {
    String time = DateUtils.formatDuration(d);
    TextView tvDuration = findViewById(ViewIds2.seekDurationText);
    tvDuration.setText(time);
  }

  public void setSeekTime(int pos) {
    String time = DateUtils.formatDuration(pos);
    TextView tvPos = findViewById(ViewIds2.seekTimeText);
    tvPos.setText(time);
  }
}
