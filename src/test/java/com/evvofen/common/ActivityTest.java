/*
 * Robolectric tests of the game activity's platform services: launch intents, device sensors,
 * permissions, dialogs, haptics, install source and process restart. Most tests start a fresh
 * activity through Engine and then check either return values or the callbacks collected in
 * Engine.calls. Engine.idle drains the work posted to the main looper before a check.
 */
package com.evvofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;

import com.evvofen.engine.Device;
import com.evvofen.engine.Engine;

import java.security.Permission;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.fmod.FMOD;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
  /**
   * A null uri gives an intent with no data, which the tests use as a launch without a deep link.
   */
  static Intent launch(String uri) {
    return new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
  }

  static DagorCommonActivity game() {
    return Engine.start(launch(null)).get();
  }

  /**
   * Polls every 20 ms for up to five seconds and returns quietly on timeout. The caller's next
   * assertion is what reports a miss.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; )
      Thread.sleep(20);
  }

  /**
   * Presses the positive button of the latest dialog and idles so the work its handler posted can
   * run. It returns the dialog so its message can still be read.
   */
  static AlertDialog clickOk() {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Engine.idle();
    return dialog;
  }

  @Test
  public void startReportsLibraryDeepLinkAndArguments() {
    // The path segments of the link become the params array, and the args extra comes back
    // unchanged as the intent arguments.
    DagorCommonActivity game = Engine.start(launch("game://open/shop/item42").putExtra("args", "-window")).get();
    assertEquals("game", game.getLibraryName());
    assertEquals("{\"scheme\":\"game\",\"host\":\"open\",\"path\":\"/shop/item42\",\"params\":[\"shop\",\"item42\"]}",
        game.getStartDeepLinkParams());
    assertEquals("-window", game.getIntentArguments());
  }

  @Test
  public void batteryFollowsBroadcasts() {
    DagorCommonActivity game = game();
    // Level 45 on a scale of 50, with status charging.
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
        .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    game.sendBroadcast(battery);
    Engine.idle();
    // Without EXTRA_PRESENT the broadcast counts as no battery: level -1 and not charging.
    assertEquals(-1f, game.getBattery(), 0);
    assertFalse(game.getIsBatteryCharging());

    game.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_PRESENT, true));
    Engine.idle();
    // Once a battery is present, 45 / 50 * 100 gives 90 percent, and the charging status is
    // reported.
    assertEquals(90f, game.getBattery(), 1e-4);
    assertTrue(game.getIsBatteryCharging());

    // A scale of 0 yields a level of 0 instead of a division result.
    game.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_SCALE, 0));
    Engine.idle();
    assertEquals(0f, game.getBattery(), 0);
  }

  @Test
  public void thermalStatusAndHeadroomPoll() throws Exception {
    DagorCommonActivity game = game();
    // Status is read directly. With the default headroom the activity creates no timer and sends a
    // single update: status 3, headroom -1.
    shadowOf(game.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    assertEquals(PowerManager.THERMAL_STATUS_SEVERE, game.getThermalStatus());
    assertNull(game.timer);
    assertEquals(List.of("nativeThermalUpdateCallback[3, -1.0]"), Engine.calls);

    Engine.calls.clear();
    // A headroom of 0.3 is reported as 0.7. A new activity is built after setting it, and that
    // activity polls on a timer with more than 1.5 s between updates.
    Device.ThermalPowerManager.headroom = 0.3f;
    ActivityController<DagorCommonActivity> polled = Robolectric.buildActivity(DagorCommonActivity.class, launch(null)).setup();
    Timer timer = polled.get().timer;
    try {
      await(() -> Engine.calls.size() > 0);
      long first = System.nanoTime();
      assertEquals(List.of("nativeThermalUpdateCallback[3, 0.7]"), Engine.calls);
      await(() -> Engine.calls.size() > 1);
      assertTrue(System.nanoTime() - first > 1_500_000_000L);
      assertEquals("nativeThermalUpdateCallback[3, 0.7]", Engine.calls.get(1));
    } finally {
      polled.destroy();
    }
    // Destroying the activity cancelled its timer, so scheduling on it throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
  }

  @Test
  public void safeAreaFollowsTheCutout() {
    DagorCommonActivity game = game();
    // Without a cutout, all three safe-area ratios are 1.
    assertEquals(1f, game.getSafeArea(), 0);
    assertEquals(1f, game.getSafeAreaHor(), 0);
    assertEquals(1f, game.getSafeAreaVert(), 0);

    // A 100-pixel left inset: the horizontal ratio is (width - 200) / width, so the inset is taken
    // off both sides. The vertical ratio stays 1, and the combined value equals the horizontal
    // one.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
        new DisplayCutout(Insets.of(100, 0, 0, 0), new Rect(0, 0, 100, 100), null, null, null));
    // A new activity is started so that it reads the cutout set above.
    game = game();
    int width = game.getResources().getDisplayMetrics().widthPixels;
    assertEquals((width - 200f) / width, game.getSafeAreaHor(), 1e-6);
    assertEquals(1f, game.getSafeAreaVert(), 0);
    assertEquals(game.getSafeAreaHor(), game.getSafeArea(), 0);
  }

  @Test
  public void deepLinksAndArguments() {
    DagorCommonActivity game = Engine.start(launch("game://open")).get();
    // A link with only a scheme and host gives "{}", the same as a launch with no data. A missing
    // args extra gives an empty string.
    assertEquals("{}", game.getStartDeepLinkParams());
    assertEquals("", game.getIntentArguments());
    assertEquals("{}", game().getStartDeepLinkParams());

    // The host-only link sends nothing. The link with a path is sent once as a relaunch carrying
    // its parsed JSON.
    game.onNewIntent(launch("game://open"));
    game.onNewIntent(launch("game://gift/7"));
    assertEquals(List.of("nativeDeepLinkRelaunch[{\"scheme\":\"game\",\"host\":\"gift\",\"path\":\"/7\",\"params\":[\"7\"]}]"),
        Engine.calls);
  }

  @Test
  public void preferencesKeepInts() {
    DagorCommonActivity game = game();
    game.savePreferenceInt("level", 7);
    assertEquals(7, game.getPreferenceInt("level", 0));
    // A key that was never saved returns the supplied default.
    assertEquals(-3, game.getPreferenceInt("never", -3));
  }

  @Test
  public void firstPermissionRequests() {
    DagorCommonActivity game = game();
    // With the permission already granted, the check answers true at once without a dialog.
    shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    game.checkAndRequestPermission("Camera", "need", "deny", Manifest.permission.CAMERA);
    assertTrue(game.checkPermission(Manifest.permission.CAMERA));
    assertEquals(List.of("nativePermissionCallback[true]"), Engine.calls);

    Engine.calls.clear();
    // A permission not asked before first shows the rationale message. The system request, with
    // code 3258, is made only after OK.
    game.checkAndRequestPermission("Mic", "need mic", "deny", Manifest.permission.RECORD_AUDIO);
    assertEquals("need mic", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickOk();
    ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
    assertEquals(3258, request.requestCode);
    // While that request is pending, another check makes no new request.
    game.checkAndRequestPermission("Location", "", "", Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals(request, shadowOf(game).getLastRequestedPermission());
    // The result for 3258 is forwarded as the callback, with false for a denial.
    game.onRequestPermissionsResult(3258, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(game.checkPermission(Manifest.permission.RECORD_AUDIO));
    assertEquals(List.of("nativePermissionCallback[false]"), Engine.calls);

    game = game();
    // A null rationale sends the request straight away, without waiting for a button.
    game.checkAndRequestPermission("Location", null, "deny", Manifest.permission.ACCESS_FINE_LOCATION);
    request = shadowOf(game).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    game.onRequestPermissionsResult(3258, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(List.of("nativePermissionCallback[true]"), Engine.calls);
  }

  @Test
  public void permissionsAskedBeforeGoToSettings() {
    DagorCommonActivity game = game();
    // Saving 1 under "Permission_" plus the permission marks it as asked before. With an empty
    // settings text, the check then answers false and shows no dialog.
    game.savePreferenceInt("Permission_" + Manifest.permission.RECORD_AUDIO, 1);
    game.checkAndRequestPermission("Mic", "need", "", Manifest.permission.RECORD_AUDIO);
    assertEquals(List.of("nativePermissionCallback[false]"), Engine.calls);

    // With a settings text, pressing OK opens the app-details settings for result with code 4253.
    // On return the permission is checked again, and the callback sends true.
    game.checkAndRequestPermission("Mic", "need", "open settings", Manifest.permission.RECORD_AUDIO);
    assertEquals("open settings", shadowOf(clickOk()).getMessage());
    ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
    assertEquals(4253, settings.requestCode);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    shadowOf(game).receiveResult(settings.intent, 0, null);
    assertEquals(List.of("nativePermissionCallback[false]", "nativePermissionCallback[true]"), Engine.calls);
  }

  @Test
  public void messageBoxWaitsForOk() {
    boolean[] clicked = {false};
    game().showMessageBox("Title", "Body", (dialog, which) -> clicked[0] = true);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Title", shadowOf(dialog).getTitle());
    assertEquals("Body", shadowOf(dialog).getMessage());
    // The box cannot be dismissed without a button, and the listener runs on OK.
    assertFalse(shadowOf(dialog).isCancelable());
    clickOk();
    assertTrue(clicked[0]);
  }

  @Test
  public void hapticsPlayUntilDestroy() throws Exception {
    ActivityController<DagorCommonActivity> controller = Engine.start(launch(null));
    DagorCommonActivity game = controller.get();
    // The pattern plays on hapticThread. The test waits until the vibrator has recorded the full
    // 120 ms.
    game.playHapticPatternAsync(VibrationEffect.createOneShot(120, 255));
    Vibrator vibrator = game.getSystemService(Vibrator.class);
    await(() -> shadowOf(vibrator).getMilliseconds() == 120);
    assertEquals(120, shadowOf(vibrator).getMilliseconds());
    // FMOD.context is set while the activity lives and is cleared by destroy.
    assertTrue(FMOD.context != null);

    controller.pause().stop().destroy();
    // Destroy ends the haptic thread, which the bounded join confirms.
    game.hapticThread.join(5000);
    assertFalse(game.hapticThread.isAlive());
    assertNull(FMOD.context);
  }

  @Test
  public void installSourceNamesTheMarket() {
    DagorCommonActivity game = game();
    PackageManager packageManager = game.getPackageManager();
    // With no installer set the result is "unknown". Either Play package counts as google_play,
    // and any other installer name is returned as it is.
    assertEquals("unknown", game.getSourceMarketString());
    for (String store : new String[] {"com.android.vending", "com.google.android.feedback"}) {
      packageManager.setInstallerPackageName(game.getPackageName(), store);
      assertTrue(game.isDownloadedFromGooglePlay());
      assertEquals("google_play", game.getSourceMarketString());
    }
    packageManager.setInstallerPackageName(game.getPackageName(), "com.example.store");
    assertFalse(game.isDownloadedFromGooglePlay());
    assertEquals("com.example.store", game.getSourceMarketString());
  }

  @Test
  public void appReviewNeedsThePlayStore() {
    DagorCommonActivity game = game();
    // Without the Play Store package the review answers 2; once the package is installed it
    // answers 1.
    game.showAppReview();
    Engine.idle();
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    shadowOf(game.getPackageManager()).installPackage(store);
    game.showAppReview();
    Engine.idle();
    assertEquals(List.of("nativeAppReviewCallback[2]", "nativeAppReviewCallback[1]"), Engine.calls);
  }

  @Test
  public void restartClearsTheTaskAndEndsTheProcess() {
    DagorCommonActivity game = game();
    // The security manager turns System.exit into an exception so the test keeps running.
    // checkPermission is overridden so that every other check passes.
    System.setSecurityManager(new SecurityManager() {
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }

      public void checkPermission(Permission permission) {
      }
    });
    try {
      // restartApp is expected to finish the activity, start the main activity again, and exit
      // with status 0.
      game.restartApp();
      fail();
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      // The manager is removed in finally so that later tests are not affected.
      System.setSecurityManager(null);
    }
    assertTrue(game.isFinishing());
    Intent started = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, started.getAction());
    assertEquals(DagorCommonActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void resumeAndFocusHideTheSystemUiAgain() {
    ActivityController<DagorCommonActivity> controller = Engine.start(launch(null));
    DagorCommonActivity game = controller.get();
    View decor = game.getWindow().getDecorView();
    int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
    // The flags are cleared and the stream changed so that resume has to set both again: the full
    // immersive flags and STREAM_MUSIC.
    decor.setSystemUiVisibility(0);
    game.setVolumeControlStream(AudioManager.STREAM_RING);
    controller.pause().resume();
    assertEquals(immersive, decor.getSystemUiVisibility());
    assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());

    decor.setSystemUiVisibility(0);
    // Gaining focus alone also restores the immersive flags.
    controller.windowFocusChanged(true);
    assertEquals(immersive, decor.getSystemUiVisibility());
  }
}
