// Stand-in for FMOD's Java part: the audio engine itself is not rebuilt; this only holds the
// context that the engine is given between init and close.
package org.fmod;

import android.content.Context;

public class FMOD {
  public static Context context;

  public static void init(Context c) {
    context = c;
  }

  public static void close() {
    context = null;
  }
}
