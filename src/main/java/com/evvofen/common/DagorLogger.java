package com.evvofen.common;

import android.util.Log;

/**
 * Logging for the Java side: a(tag) sets the tag that the others log under (the activity passes
 * its library name); b logs info, c a warning, d debug.
 */
public class DagorLogger {
  public static String tag = "game";

  public static void a(String t) {
    tag = t;
  }

  public static void b(String message) {
    Log.i(tag, message);
  }

  public static void c(String message) {
    Log.w(tag, message);
  }

  public static void d(String message) {
    Log.d(tag, message);
  }
}
