/*
 * Static helpers report the Android release string and the device brand from Build, and this app's
 * package name through the application held by BaseApp.
 */
package com.torverel.libbase.utils;

import android.os.Build;

import com.torverel.libbase.app.BaseApp;
import com.torverel.resourcelib.R;

public class DeviceInfo {

  public static String getSystemVersion(){
    return Build.VERSION.RELEASE;
  }

  public static String getBrand(){
    return Build.BRAND;
  }

  public static String getAppPackageName(){
    String packageName;
    try {
      packageName = BaseApp.getApplication()
          .getPackageManager().getPackageInfo(BaseApp.getApplication().getPackageName(), 0).packageName;
    } catch (Exception e) {
      // If the package lookup fails, a localized placeholder string is returned instead of the
      // exception.
      packageName = BaseApp.getApplication().getString(R.string.I18N_COMMON_UNKNOWN_SOFT_PACKAGE);
    }

    return packageName;
  }
}
