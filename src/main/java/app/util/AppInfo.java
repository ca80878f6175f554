/*
 * Reads the label, version code, version name and package name of the context's own package
 * through PackageManager into a holder with getters only. A failed lookup is swallowed and yields
 * an object whose strings are null and whose version code is 0.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo
{
  private String appName;
  private int versionCode;
  private String versionName;
  private String packageName;
  
  private AppInfo()
  {
  }
  
  public static AppInfo load(Context context)
  {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo ai = null;
    PackageInfo pi = null;
    try
    {
      ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
      pi = pm.getPackageInfo(context.getApplicationInfo().packageName, 0);
    }
    catch (final PackageManager.NameNotFoundException e)
    {
      // ignore
    }
    AppInfo hp = new AppInfo();
    if (pi != null)
    {
      // ai is assigned before pi inside the try, so a non-null pi guarantees ai is set too.
      hp.appName = pm.getApplicationLabel(ai).toString();
      hp.versionCode = pi.versionCode;
      hp.versionName = pi.versionName;
      hp.packageName = context.getPackageName();
    }
    return hp;
  }

  public int getVersionCode()
  {
    return this.versionCode;
  }

  public String getVersionName()
  {
    return this.versionName;
  }
}
