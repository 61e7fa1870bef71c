// Stand-in for the Unity Ads SDK: no ad network is reached. It keeps the SDK's state (initialized,
// loaded placements) and answers through the listeners on the main thread, as the SDK does later.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
  public enum UnityAdsInitializationError { INVALID_ARGUMENT }
  public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }
  public enum UnityAdsShowError { NOT_READY }
  public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

  static boolean initialized;
  static final Set<String> loaded = new HashSet<>();

  static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }

  /** Starts anew: state from an earlier initialize is dropped. An empty game id fails. */
  public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
    // The testMode argument is never read here, while in Unity Ads it makes the SDK serve test
    // ads.
    initialized = false;
    loaded.clear();
    post(() -> {
      if (gameId == null || gameId.isEmpty()) {
        listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
      } else {
        initialized = true;
        listener.onInitializationComplete();
      }
    });
  }

  public static void load(String placementId, IUnityAdsLoadListener listener) {
    post(() -> {
      if (!initialized) {
        listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
      } else {
        // Once initialized, every load succeeds here, while Unity Ads can also fail with NO_FILL
        // when no ad is available.
        loaded.add(placementId);
        listener.onUnityAdsAdLoaded(placementId);
      }
    });
  }

  /** A placement shows once per load. */
  public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
    post(() -> {
      if (!loaded.remove(placementId)) {
        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
      } else {
        listener.onUnityAdsShowStart(placementId);
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
      }
    });
  }
}
