/*
 * Static wrappers over android.util.Log at three levels. All of them share one mutable tag, so a
 * setTag call changes the tag of every message logged after it.
 */
package com.evvofen.common;

import android.util.Log;

/**
 * Logging for the Java side: setTag sets the tag that the others log under (the activity passes
 * its library name).
 */
public class DagorLogger {
  public static String tag = "game";

  public static void setTag(String t) {
    tag = t;
  }

  public static void info(String message) {
    Log.i(tag, message);
  }

  public static void warning(String message) {
    Log.w(tag, message);
  }

  public static void debug(String message) {
    Log.d(tag, message);
  }
}
