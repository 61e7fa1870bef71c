// Stand-in for the ironSource mediation SDK: no ad network is reached. It keeps the SDK's state
// (initialized, a rewarded video ready, paused) and answers through the listeners on the main
// thread, as the SDK does later.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

public class IronSource {
  public enum AD_UNIT { REWARDED_VIDEO }

  public static RewardedVideoManualListener listener;
  public static String userId;
  public static boolean inited;
  public static boolean ready;
  public static boolean paused;

  static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }

  public static void setManualLoadRewardedVideo(RewardedVideoManualListener l) {
    listener = l;
  }

  public static void setUserId(String id) {
    userId = id;
  }

  /** The device's own id, as the SDK reads it. */
  public static String getAdvertiserId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /** Starts anew; with an empty app key it never completes. */
  public static void init(Activity activity, String appKey, InitializationListener initListener, AD_UNIT... units) {
    inited = false;
    ready = false;
    paused = false;
    if (appKey != null && !appKey.isEmpty()) {
      post(() -> {
        inited = true;
        initListener.onInitializationComplete();
      });
    }
  }

  public static void loadRewardedVideo() {
    post(() -> {
      if (!inited) {
        listener.onRewardedVideoAdLoadFailed(new IronSourceError(508, "not initialized"));
      } else {
        ready = true;
        listener.onRewardedVideoAdReady();
      }
    });
  }

  /** A ready video shows once: it opens, rewards and closes. */
  public static void showRewardedVideo() {
    post(() -> {
      if (!ready) {
        listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "no ad ready"));
        return;
      }
      ready = false;
      Placement placement = new Placement("Virtual Item", 1);
      listener.onRewardedVideoAdOpened();
      listener.onRewardedVideoAdRewarded(placement);
      listener.onRewardedVideoAdClosed();
    });
  }

  public static void onPause(Activity activity) {
    paused = true;
  }

  public static void onResume(Activity activity) {
    paused = false;
  }
}
