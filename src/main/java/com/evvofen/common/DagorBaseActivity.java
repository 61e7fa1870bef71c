/*
 * Ties the engine's shared objects to the activity lifecycle. onCreate must run first: it loads
 * the native library and creates the ads mediator, the sign-in object and the updater. The later
 * callbacks look those objects up again, so they all null-check before forwarding.
 */
package com.evvofen.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvofen.ads.DagorAdsMediator;
import com.evvofen.gameLibs.DagorUpdater;

/**
 * Loads the game's native engine and creates the shared objects that its calls rely on: the ads
 * mediator, the Facebook sign-in and the updater. Pause, resume and activity results are handed on
 * to them.
 */
public class DagorBaseActivity extends Activity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The native library is loaded before any of the shared objects are built, with null as the
    // second argument.
    DagorWebView.loadNativeLibrary(this, null);
    DagorAdsMediator.init(this);
    DagorFBLogin.getInstance(this);
    DagorUpdater.getInstance(this).initialize();
  }

  public void onPause() {
    super.onPause();
    // The null check lets pause and resume run without throwing when no mediator instance exists.
    if (DagorAdsMediator.instance != null)
      DagorAdsMediator.instance.pauseAll();
  }

  public void onResume() {
    super.onResume();
    if (DagorAdsMediator.instance != null)
      DagorAdsMediator.instance.resumeAll();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (DagorFBLogin.getInstance() != null)
      DagorFBLogin.getInstance().handleActivityResult(requestCode, resultCode, data);
  }
}
