// Stand-in for the game's native engine: the Robolectric shadows below take the place of the
// native methods that the Java side calls back, and append each call, in order, to one list. The
// engine's own calls into the Java side are made by the tests and by GameStart.
package com.evvofen.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvofen.ads.DagorAdsMediator;
import com.evvofen.common.DagorCommonActivity;
import com.evvofen.common.DagorFBLogin;
import com.evvofen.common.DagorWebView;
import com.evvofen.gameLibs.DagorUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class Engine {
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  static void record(String name, Object... args) {
    calls.add(name + Arrays.asList(args));
  }

  /** A new process: no shared objects yet, no thermal reading, and no calls received. */
  public static void reset() {
    DagorAdsMediator.instance = null;
    DagorFBLogin.instance = null;
    DagorUpdater.instance = null;
    DagorWebView.current = null;
    Device.ThermalPowerManager.headroom = Float.NaN;
    calls.clear();
  }

  /** Launches the game as Android does, and runs what the start posted. */
  public static ActivityController<DagorCommonActivity> start(Intent intent) {
    reset();
    ActivityController<DagorCommonActivity> game = Robolectric.buildActivity(DagorCommonActivity.class, intent).setup();
    idle();
    return game;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Implements(DagorAdsMediator.class)
  public static class AdsMediator {
    @Implementation
    protected static void nativeOnInitCallback(int result, String provider) {
      record("nativeOnInitCallback", result, provider);
    }

    @Implementation
    protected static void nativeOnLoadCallback(int result, String provider) {
      record("nativeOnLoadCallback", result, provider);
    }

    @Implementation
    protected static void nativeOnShowCallback(int result, String provider) {
      record("nativeOnShowCallback", result, provider);
    }

    @Implementation
    protected static void nativeOnClickCallback(String slot, String provider) {
      record("nativeOnClickCallback", slot, provider);
    }

    @Implementation
    protected static void nativeOnRewardCallback(int value, String name, String provider) {
      record("nativeOnRewardCallback", value, name, provider);
    }
  }

  @Implements(DagorCommonActivity.class)
  public static class CommonActivity extends ShadowActivity {
    @Implementation
    protected static void nativeDeepLinkRelaunch(String param) {
      record("nativeDeepLinkRelaunch", param);
    }

    @Implementation
    protected static void nativePermissionCallback(boolean allow) {
      record("nativePermissionCallback", allow);
    }

    @Implementation
    protected void nativeThermalUpdateCallback(int status, float thermalHeadroom) {
      record("nativeThermalUpdateCallback", status, thermalHeadroom);
    }

    @Implementation
    protected static void nativeAppReviewCallback(int status) {
      record("nativeAppReviewCallback", status);
    }
  }

  @Implements(DagorFBLogin.class)
  public static class FBLogin {
    @Implementation
    protected static void nativeSignInCallback(int error, String email, String token) {
      record("nativeSignInCallback", error, email, token);
    }
  }

  @Implements(DagorUpdater.class)
  public static class Updater {
    @Implementation
    protected static void nativeOnInternetConnectionChanged(int status) {
      record("nativeOnInternetConnectionChanged", status);
    }
  }
}
