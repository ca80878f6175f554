/*
 * Playback repeat modes, stored in preferences by enum name under one key.
 */
package app.player;

import android.content.Context;

import app.prefs.AppPreferences;

public enum RepeatMode {
  //列表循环
  RepeatModeAll,
  //单曲循环
  RepeatModeOne,
  //随机播放
  RepeatModeShuffle;

  //原理是枚举类型的toString方法返回的是枚举变量的名称
  public static RepeatMode getRepeatMode(Context context)
  {
    String ret = AppPreferences.getStringPref(context, "MUSIC_REPEAT_MODE");
    // A missing preference or a name that matches no constant falls back to RepeatModeAll, so
    // renaming a constant resets saved choices.
    if (ret == null) {
      ret = RepeatModeAll.toString();
    }

    RepeatMode mode = null;
    try {
      mode = RepeatMode.valueOf(ret);
    }
    catch (Exception e) {
      mode = RepeatModeAll;
    }
    return mode;
  }

  public static void saveRepeatMode(Context context, RepeatMode mode)
  {
    AppPreferences.putStringPref(context, "MUSIC_REPEAT_MODE", mode.toString());
  }
}
