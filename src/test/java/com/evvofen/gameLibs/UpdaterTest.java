/*
 * Tests the Android side of the updater. It covers a progress notification on the "Updater"
 * channel, throttled by time and removed on completion or detach, and a connection status computed
 * from network capabilities and pushed to native on change. It also covers looking up strings by
 * resource name.
 */
package com.evvofen.gameLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.evvofen.common.DagorCommonActivity;
import com.evvofen.engine.Engine;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  static DagorCommonActivity game() {
    return Engine.start(new Intent()).get();
  }

  /**
   * Advances the clock, sends a progress update, and returns notification 68337, or null once it
   * is gone.
   */
  static Notification progress(NotificationManager notifications, String text, int progress, long afterMillis) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
    DagorUpdater.updateNotificationProgress(text, progress);
    return shadowOf(notifications).getNotification(68337);
  }

  static void assertShows(Notification notification, String text, int progress) {
    assertEquals("Updater", notification.getChannelId());
    assertEquals("Downloading resources", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(progress, notification.extras.getInt(Notification.EXTRA_PROGRESS));
  }

  @Test
  public void progressNotificationIsThrottledAndRemoved() {
    DagorCommonActivity game = game();
    NotificationManager notifications = game.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("Updater"));

    // The first update shows the generic "Download in progress" text with 10. An update 500 ms
    // later is dropped, so 10 stays. One a further 1000 ms later is shown with its own text and
    // 30.
    assertShows(progress(notifications, "Loading", 10, 5000), "Download in progress", 10);
    assertShows(progress(notifications, "Unpacking", 20, 500), "Download in progress", 10);
    assertShows(progress(notifications, "Unpacking", 30, 1000), "Unpacking", 30);
    // Progress 100 removes the notification even with no delay.
    assertNull(progress(notifications, "Done", 100, 0));

    assertNotNull(progress(notifications, "Again", 40, 1000));
    // Detaching removes the notification and unregisters the network callback.
    DagorUpdater.detachUpdater();
    assertNull(shadowOf(notifications).getNotification(68337));
    assertTrue(shadowOf(game.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

    // A newly created activity becomes the updater's activity, which getInstance(null) then
    // returns.
    DagorCommonActivity next = Robolectric.buildActivity(DagorCommonActivity.class).setup().get();
    assertSame(next, DagorUpdater.getInstance(null).activity);
    DagorUpdater.detachUpdater();
  }

  @Test
  public void connectionStatusFollowsTheNetwork() {
    Engine.reset();
    // With no activity the status is -2.
    assertEquals(-2, DagorUpdater.getConnectionStatus());

    ConnectivityManager connectivity = game().getSystemService(ConnectivityManager.class);
    ShadowConnectivityManager network = shadowOf(connectivity);
    Network active = connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    // Internet and not-suspended without validation give -1. Validation gives 1, and validated
    // plus not metered gives 0.
    network.setNetworkCapabilities(active, capabilities);
    assertEquals(-1, DagorUpdater.getConnectionStatus());

    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    assertEquals(1, DagorUpdater.getConnectionStatus());
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    assertEquals(0, DagorUpdater.getConnectionStatus());

    Engine.calls.clear();
    // The callback reports available on an unmetered network as 0, a change to metered as 1, and
    // loss as -1. Exactly three calls are expected, so there is only one callback.
    for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
      callback.onAvailable(active);
      shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      callback.onCapabilitiesChanged(active, capabilities);
      shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      callback.onLost(active);
    }
    assertEquals(List.of("nativeOnInternetConnectionChanged[0]", "nativeOnInternetConnectionChanged[1]",
        "nativeOnInternetConnectionChanged[-1]"), Engine.calls);
  }

  @Test
  public void resourceStringsByName() {
    Engine.reset();
    // Without an activity the name itself comes back. With one, the resource's value comes back,
    // and an unknown name still falls back to the name.
    assertEquals("download_resources", DagorUpdater.getResourceString("download_resources"));
    game();
    assertEquals("Downloading resources", DagorUpdater.getResourceString("download_resources"));
    assertEquals("no_such_string", DagorUpdater.getResourceString("no_such_string"));
  }
}
