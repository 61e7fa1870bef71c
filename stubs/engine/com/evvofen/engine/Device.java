// Two parts of Android that Robolectric's Android lacks, as shadows: the thermal listener that is
// registered with an executor and the thermal headroom reading, and the display cutout in window
// insets.
package com.evvofen.engine;

import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;

public class Device {
  @Implements(PowerManager.class)
  public static class ThermalPowerManager extends ShadowPowerManager {
    /** NaN until set: a device that gives no reading. Engine.reset() sets it back. */
    public static float headroom = Float.NaN;

    /**
     * The executor is ignored here and the listener goes to the one-argument form, while Android
     * runs status changes through the executor.
     */
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
      addThermalStatusListener(listener);
    }

    /**
     * The forecastSeconds argument is ignored here and the same set value is always returned,
     * while Android estimates headroom that many seconds ahead.
     */
    @Implementation
    protected float getThermalHeadroom(int forecastSeconds) {
      return headroom;
    }
  }

  @Implements(WindowInsets.class)
  public static class RootWindowInsets {
    /** The default display's cutout, as set with ShadowDisplay.setDisplayCutout. */
    @Implementation
    protected DisplayCutout getDisplayCutout() {
      return ShadowDisplay.getDefaultDisplay().getCutout();
    }
  }
}
