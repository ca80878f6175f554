/*
 * A layout that shows screen brightness as a percentage and reads the system brightness setting.
 * The first successful read is cached for later calls.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.common.ViewIds2;
import app.util.Utils;

import java.util.Locale;

public class BrightnessOverlay extends LinearLayout {
  /**
   * A value of -1 means the setting has not been read yet. After a failed read it stays -1, so
   * readBrightness returns -1 and tries again next time.
   */
  private int cachedBrightness = -1;

  public BrightnessOverlay(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public int readBrightness(Context ctx){
    if(cachedBrightness == -1) {
      try {
        cachedBrightness = Settings.System.getInt(ctx.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
      } catch (Exception e) {
        Utils.logThrowable(e);
      }
    }
    return cachedBrightness;
  }

  /**
   * Maps the 0–255 setting to a whole percent, truncating. For example, 128 gives 128/255*100 ≈
   * 50.2, shown as "50%".
   */
  public void setText(int brightness) {
    TextView tvBrightness = findViewById(ViewIds2.brightnessText);
    tvBrightness.setText(String.format(Locale.getDefault(), "%d%s", (int)((float)brightness / 255.0f * 100.0f), "%"));
  }
}
