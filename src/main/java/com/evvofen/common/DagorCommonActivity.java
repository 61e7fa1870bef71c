/*
 * Base activity that gathers device state for native code and runs platform flows on its behalf.
 * onCreate registers the battery receiver and starts the haptic worker thread. It reads the
 * thermal status and, when headroom is readable, polls it every two seconds on a Timer; onDestroy
 * tears these down. Battery, thermal and safe-area values are cached in fields that the getters
 * return, while deep links, permission results, thermal changes and review outcomes are pushed
 * through native callbacks. The permission flow allows one request at a time through
 * pendingPermission, which is cleared by whichever result path finishes it.
 */
package com.evvofen.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.fmod.FMOD;

public class DagorCommonActivity extends DagorBaseActivity implements PowerManager.OnThermalStatusChangedListener{
  /**
   * Permission currently being asked for; while non-null, new requests are refused until a result
   * path clears it.
   */
  public String pendingPermission = null;
  /**
   * -1 below Android Q, otherwise the last status reported by PowerManager.
   */
  public int thermalStatus = -1;
  /**
   * Remaining headroom: 1 means no throttling pressure, 0 means the forecast reached the
   * throttling level, and -1 means it cannot be read.
   */
  public float thermalHeadroom = 1.f;

  /**
   * Fraction of the full screen left usable after cutouts, 1 meaning no cutout; this one is the
   * smaller of the horizontal and vertical ratios.
   */
  public float safeAreaPercent = 1.f;
  public float safeAreaHor = 1.f;
  public float safeAreaVert = 1.f;

  public Uri deepLinkUri;

  public Timer timer;

  public float batteryLevel = -1;
  public boolean batteryCharging = false;

  public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent batteryIntent) {
      // Only updates when a battery is present, so devices without one keep level -1.
      if (batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Percent of full charge; for example, level 50 on scale 200 gives 25. Missing extras give
        // 0 rather than -1.
        batteryLevel = (level >= 0 && scale > 0) ? (100.f * level / scale) : 0.f;
      }
    }
  };

  public Vibrator vibrator;
  /**
   * Bounded to 16 effects; see playHapticPatternAsync for what happens when it is full.
   */
  public ArrayBlockingQueue<VibrationEffect> hapticQueue;
  public Thread hapticThread;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DagorLogger.setTag(getLibraryName());
    // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current value and fills
    // the battery fields at once.
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    initVibrator();
    final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    if (powerManager.isSustainedPerformanceModeSupported())
      getWindow().setSustainedPerformanceMode(true);

    // The thermal status API needs Android Q; the listener runs on the main executor and forwards
    // each change to native code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      thermalStatus = powerManager.getCurrentThermalStatus();
      powerManager.addThermalStatusListener(getMainExecutor(), this);
    } else {
      thermalStatus = -1;
    }

    // Polling starts only when headroom is readable. The task runs on the Timer's own thread,
    // first immediately and then every 2000 ms, pushing the current status with fresh headroom.
    if (updateThermalHeadroom(powerManager)) {
      timer = new Timer();
      timer.schedule(new TimerTask() {
        public void run() {
          updateThermalHeadroom(powerManager);
          nativeThermalUpdateCallback(thermalStatus, thermalHeadroom);
        }
      }, 0, 2000);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
      // Asks for content to extend into cutouts on the short edges, which applySafeArea then
      // measures.
      layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    hideSystemUi();

    // Paired with FMOD.close in onDestroy.
    FMOD.init(this);
    // The launch URI is kept for getStartDeepLinkParams; later intents are handled in onNewIntent.
    deepLinkUri = getIntentUri(getIntent());
  }

  public Uri getIntentUri(Intent intent) {
    if (intent == null) {
      return null;
    }

    return intent.getData();
  }

  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Window insets exist only once the view is attached, so the safe area is computed here rather
    // than in onCreate.
    applySafeArea();
  }

  /**
   * Subtracts each cutout inset twice so the usable area stays centred. For example, 2400 px wide
   * with a left inset of 80 gives 2400-160=2240, a ratio of about 0.933. Without a cutout the
   * fields keep their 1.0 defaults, and any exception, such as missing insets, is swallowed.
   */
  public final void applySafeArea() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        DisplayMetrics realScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(realScreen);

        int width = realScreen.widthPixels;
        int height = realScreen.heightPixels;

        DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout != null && displayCutout.getBoundingRects().size() > 0) {
          width = width - (displayCutout.getSafeInsetLeft() + displayCutout.getSafeInsetRight()) * 2;
          height = height - (displayCutout.getSafeInsetTop() + displayCutout.getSafeInsetBottom()) * 2;

          safeAreaHor = (float)width / realScreen.widthPixels;
          safeAreaVert = (float)height / realScreen.heightPixels;
          safeAreaPercent = Math.min(safeAreaHor, safeAreaVert);

          logInfo("Cutout: width " + realScreen.widthPixels + " height=" + realScreen.heightPixels
              + " left=" + displayCutout.getSafeInsetLeft()
              + " right=" + displayCutout.getSafeInsetRight()
              + " top=" + displayCutout.getSafeInsetTop()
              + " bottom=" + displayCutout.getSafeInsetBottom());
          logInfo("SafeArea: horCutoutPercent=" + safeAreaHor + " verCutoutPercent=" + safeAreaVert + " safeAreaPercent=" + safeAreaPercent);
        }
      }
    } catch (Exception ex) {}
  }

  /**
   * Needs Android R; the argument asks for a forecast one second ahead. NaN means unsupported,
   * which stores -1 and returns false so onCreate starts no polling. A reading of 0.3 becomes 0.7,
   * and anything at or above 1 becomes 0.
   */
  public final boolean updateThermalHeadroom(PowerManager powerManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      float thermalHeadroomInner = powerManager.getThermalHeadroom(1);
      if (Float.isNaN(thermalHeadroomInner)) {
        this.thermalHeadroom = -1;
        logDebug("Thermal: probably does not support");
        return false;
      }
      else {
        this.thermalHeadroom = 1 - Math.min(thermalHeadroomInner, 1);
        return true;
      }
    }
    else {
      this.thermalHeadroom = -1;
      return false;
    }
  }

  public void onDestroy() {
    // Stops the haptic worker, the polling timer, the battery receiver and the thermal listener
    // that onCreate set up, then closes FMOD.
    hapticThread.interrupt();
    if (timer != null)
      timer.cancel();
    unregisterReceiver(batteryReceiver);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      ((PowerManager)getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(this);
    FMOD.close();
    super.onDestroy();
  }

  public void onResume() {
    super.onResume();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    hideSystemUi();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Immersive flags can be cleared while focus is away, so they are reapplied whenever focus
    // returns.
    if (hasFocus)
      hideSystemUi();
  }

  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Passing null as the fallback makes the result null when the URI is absent or has no path
    // segments, so only real deep links reach native code.
    String paramsString = buildDeepLinkParams(getIntentUri(intent), null);
    if (paramsString != null) {
      nativeDeepLinkRelaunch(paramsString);
    }
  }

  public void hideSystemUi()
  {
    // Sticky immersive mode: the bars reappear on a swipe and hide again on their own.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_FULLSCREEN
        );
  }

  public void savePreferenceInt(String key, int value)
  {
    // Stored in this activity's private preferences file; apply writes asynchronously.
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor .putInt(key, value);
    editor .apply();
  }

  public int getPreferenceInt(String key, int defaultValue)
  {
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    return pref.getInt(key, defaultValue);
  }

  public String getIntentArguments()
  {
    // A missing "args" extra yields an empty string, never null.
    String ret = getIntent().getStringExtra("args");
    if (ret == null)
      ret = "";
    return ret;
  }

  public float getBattery() {
    return batteryLevel;
  }

  public String getStartDeepLinkParams() {
    // The "{}" fallback means native code always gets a JSON object for the launch link.
    return buildDeepLinkParams(deepLinkUri, "{}");
  }

  public String buildDeepLinkParams(Uri dataUri, String jsonIfNoParams) {
    if (dataUri == null) {
      return jsonIfNoParams;
    }

    try {
      List<String> params = dataUri.getPathSegments();
      if (params.size() == 0) {
        return jsonIfNoParams;
      }

      JsonObject paramsJO = new JsonObject();
      paramsJO.addProperty("scheme", dataUri.getScheme());
      paramsJO.addProperty("host", dataUri.getHost());
      paramsJO.addProperty("path", dataUri.getPath());

      JsonArray paramsArr = new JsonArray();
      for (String paramItem : params) {
        paramsArr.add(paramItem);
      }
      paramsJO.add("params", paramsArr);

      return new Gson().toJson(paramsJO);
    } catch (Exception e) {}

    return jsonIfNoParams;
  }

  public boolean getIsBatteryCharging() {
    return batteryCharging;
  }

  /**
   * Reads this activity's android.app.lib_name meta-data; any failure returns an empty string.
   * onCreate also uses the result as the logger tag.
   */
  public String getLibraryName()
  {
    try {
      ActivityInfo ai = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
      return ai.metaData.getString("android.app.lib_name");
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public void showMessageBox(final String title, final String message)
  {
    showMessageBox(title, message, null);
  }

  /**
   * Callable from any thread; the dialog is built on the UI thread and can only be closed with OK.
   * A null listener just closes it.
   */
  public void showMessageBox(final String title, final String message, final DialogInterface.OnClickListener listener)
  {
    runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DagorCommonActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("OK", listener);
        AlertDialog dlg = builder.create();
        dlg.show();
      }
    });
  }

  /**
   * A granted permission reports true at once. If the system asks for a rationale, or this
   * permission was never asked before, message_need is shown first when non-empty and the system
   * request follows. Otherwise message_deny offers the app settings screen, or false is reported
   * when no message is given.
   */
  public void checkAndRequestPermission(String head, String message_need, String message_deny, final String permission) {
    if (pendingPermission != null)
      return; // a request for another permission is still pending

    // Set before branching so a second call made during a dialog or the system prompt returns
    // early; branches that finish synchronously clear it again.
    pendingPermission = permission;
    int grantStatus = ContextCompat.checkSelfPermission(this, permission);
    if (grantStatus == PackageManager.PERMISSION_GRANTED) {
      pendingPermission = null;
      nativePermissionCallback(true);
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ||
        (getPreferenceInt("Permission_"+permission, 0) == 0))
    {
      if ((message_need != null) && !message_need.isEmpty()) {
        showMessageBox(head, message_need, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            requestPermission(permission);
          }
        });
      }
      else {
        requestPermission(permission);
      }
    }
    else {
      if ((message_deny != null) && !message_deny.isEmpty()) {
        showMessageBox(head, message_deny, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 4253);
          }
        });
      }
      else {
        pendingPermission = null;
        nativePermissionCallback(false);
      }
    }

    // Runs on every path, including an immediate grant, so the never-asked test fails on later
    // calls.
    savePreferenceInt("Permission_"+permission, 1); // remember that this permission has already been asked for
  }

  public boolean checkPermission(String permissionName)
  {
    return (ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED);
  }


  public final void requestPermission(String permission) {
    // Request code 3258 is matched in onRequestPermissionsResult, which counts a grant only for
    // this code.
    ActivityCompat.requestPermissions(this, new String[] {permission}, 3258);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Clears the pending permission for any request code; an empty grantResults, as when the
    // request is interrupted, reports false.
    pendingPermission = null;
    nativePermissionCallback(requestCode == 3258 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 4253 is the settings screen started from the deny dialog. The grant is read again because
    // the user may have changed it there, and an exception reports false.
    if (requestCode == 4253 && pendingPermission != null) // return from our settings app
    {
      try {
        int grantStatus = ContextCompat.checkSelfPermission(this, pendingPermission);
        nativePermissionCallback(grantStatus == PackageManager.PERMISSION_GRANTED);
      }
      catch (Exception ex) {
        nativePermissionCallback(false);
      }
      pendingPermission = null;
    }
  }

  public int getThermalStatus() {
    return thermalStatus;
  }

  public float getSafeArea() {
    return safeAreaPercent;
  }

  public float getSafeAreaHor() {
    return safeAreaHor;
  }

  public float getSafeAreaVert() {
    return safeAreaVert;
  }

  @Override
  public void onThermalStatusChanged(int status) {
    // Pushes the new status together with the last polled headroom.
    thermalStatus = status;
    nativeThermalUpdateCallback(status, thermalHeadroom);
  }

  private static native void nativeDeepLinkRelaunch(String param);

  private static native void nativePermissionCallback(boolean allow);

  public final native void nativeThermalUpdateCallback(int status, float thermalHeadroom);

  @Deprecated
  public final void initVibrator() {
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    hapticQueue = new ArrayBlockingQueue<>(16, false);
    hapticThread = new Thread(this::runHapticLoop);
    hapticThread.start();
  }

  private void runHapticLoop() {
    // take blocks until an effect arrives; the interrupt from onDestroy ends the loop either
    // through the exception or through the loop check.
    while (!Thread.currentThread().isInterrupted()) {
      try {
        VibrationEffect effect = hapticQueue.take();
        vibrator.vibrate(effect);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public void playHapticPatternAsync(VibrationEffect effect) {
    // Never blocks: when 16 effects are already queued the new one is dropped, since offer's
    // result is ignored.
    hapticQueue.offer(effect);
  }


  public boolean isDownloadedFromGooglePlay() {
    final List<String> allowedStores = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
    final String installerCur = getInstallerPackage();

    // True only when the installer matches one of the two listed package names; a null installer
    // gives false.
    return installerCur != null && allowedStores.contains(installerCur);
  }

  public String getSourceMarketString() {
    if (isDownloadedFromGooglePlay()) {
      return "google_play";
    }

    final String installerCur = getInstallerPackage();
    DagorLogger.debug("market: " + installerCur);

    // Returns the raw installer package name, or "unknown" when none is recorded.
    return installerCur == null ? "unknown" : installerCur;
  }

  public final String getInstallerPackage() {
    String installer;
    try {
      installer = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
    }
    catch (Exception ex) {
      installer = null;
    }

    return installer;
  }

  public void restartApp() {
    // Finishes every activity in the task, launches a fresh instance and then ends the process, so
    // native state starts over.
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    finishAffinity();
    startActivity(intent);
    System.exit(0);
  }

  public void showAppReview() {
    final ReviewManager reviewManager = ReviewManagerFactory.create(this);
    // The review runs in two asynchronous steps: request a ReviewInfo, then launch the flow with
    // it from the completion listener.
    reviewManager.requestReviewFlow().addOnCompleteListener(requestTask -> launchReviewFlow(reviewManager, this, requestTask));
  }

  public static void launchReviewFlow(ReviewManager reviewManager, Activity activity, Task<ReviewInfo> requestTask) {
    if (requestTask.isSuccessful()) {
      ReviewInfo reviewInfo = requestTask.getResult();
      // Once the launch finishes, onReviewComplete reports 1 however the flow ended.
      reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(launchTask -> onReviewComplete(launchTask));
    } else {
      // The failure is cast to ReviewException to log its error code before native code gets
      // status 2.
      logWarning("review: fail " + ((ReviewException) requestTask.getException()).getErrorCode());
      nativeAppReviewCallback(2);
    }
  }

  public static void onReviewComplete(Task<Void> launchTask) {
    // Completion does not reveal whether a review was left, so every outcome reports the same
    // status.
    nativeAppReviewCallback(1);
  }

  public static void logWarning(String message) {
    DagorLogger.warning(message);
  }

  public static void logInfo(String message) {
    DagorLogger.info(message);
  }

  public static void logDebug(String message) {
    DagorLogger.debug(message);
  }

  private static native void nativeAppReviewCallback(int status);
}
