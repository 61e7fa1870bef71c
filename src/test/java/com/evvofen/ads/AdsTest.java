/*
 * Robolectric tests of the ads mediator's static API. Each test starts the game activity through
 * Engine, registers providers by name with optional priorities, drives loads and shows, and
 * compares the entries in Engine.calls with expected strings. Load results arrive only after
 * Engine.idle runs, so assertCalls idles before it compares. It then clears the list, so each
 * check sees only the calls made since the previous check.
 */
package com.evvofen.ads;

import static com.evvofen.ads.DagorAdsMediator.addProviderInit;
import static com.evvofen.ads.DagorAdsMediator.addProviderInitWithPriority;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evvofen.common.DagorCommonActivity;
import com.evvofen.engine.Engine;
import com.ironsource.mediationsdk.IronSource;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * Registers each provider whose id is non-null, then idles so the init callbacks are recorded.
   * An empty id still calls the registration, but the tests then see no init callback and no
   * inited state for that provider.
   */
  static ActivityController<DagorCommonActivity> start(String unityGameId, int unityPriority, String ironSourceKey, int ironSourcePriority) {
    ActivityController<DagorCommonActivity> game = Engine.start(new Intent());
    if (unityGameId != null)
      addProviderInitWithPriority("UnityAd", unityGameId, unityPriority);
    if (ironSourceKey != null)
      addProviderInitWithPriority("IronSrc", ironSourceKey, ironSourcePriority);
    Engine.idle();
    return game;
  }

  /**
   * Compares in order against the whole list and then clears it; a check fails if any extra call
   * was recorded.
   */
  static void assertCalls(String... calls) {
    Engine.idle();
    assertEquals(List.of(calls), Engine.calls);
    Engine.calls.clear();
  }

  @Test
  public void registeringInitsEachProviderOnce() {
    Engine.start(new Intent());
    // Both registrations return true and each provider answers init code 10 exactly once.
    // addProviderInit gives priority 0, as the status JSON below shows.
    assertTrue(addProviderInit("UnityAd", "game-1"));
    assertTrue(addProviderInitWithPriority("IronSrc", "key-1", 3));
    assertCalls("nativeOnInitCallback[10, UnityAd]", "nativeOnInitCallback[10, IronSrc]");
    String status = DagorAdsMediator.getProvidersStatus();
    assertTrue(status, status.contains("{\"provider\":\"UnityAd\",\"isInited\":true,\"isLoaded\":false,\"priority\":0}"));
    assertTrue(status, status.contains("{\"provider\":\"IronSrc\",\"isInited\":true,\"isLoaded\":false,\"priority\":3}"));

    // Registering a known provider again, or an unknown name, answers code 3 and leaves the status
    // string unchanged, so UnityAd keeps its first id and priority 0.
    addProviderInitWithPriority("UnityAd", "game-2", 8);
    addProviderInit("NoSuchAds", "x");
    assertCalls("nativeOnInitCallback[3, UnityAd]", "nativeOnInitCallback[3, NoSuchAds]");
    assertEquals(status, DagorAdsMediator.getProvidersStatus());
  }

  @Test
  public void queuedLoadGoesByPriority() {
    Engine.start(new Intent());
    // With no providers registered, a queued load answers code 1 with an empty provider name.
    DagorAdsMediator.loadAds();
    assertCalls("nativeOnLoadCallback[1, ]");

    start("game-1", 0, "key-1", 3);
    Engine.calls.clear();
    // The priorities are 0 and 3, so IronSrc with 3 is loaded: the higher priority wins. After
    // UnityAd is raised to 5, UnityAd is the one loaded.
    DagorAdsMediator.loadAds();
    assertCalls("nativeOnLoadCallback[6, IronSrc]");
    DagorAdsMediator.setPriorityForProvider("UnityAd", 5);
    DagorAdsMediator.loadAds();
    assertCalls("nativeOnLoadCallback[6, UnityAd]");

    // With every priority at -1 the load answers code 3 and names no provider.
    DagorAdsMediator.setPriorityForProvider("UnityAd", -1);
    DagorAdsMediator.setPriorityForProvider("IronSrc", -1);
    DagorAdsMediator.loadAds();
    assertCalls("nativeOnLoadCallback[3, ]");
  }

  @Test
  public void queuedLoadTriesTheNextWhenOneFails() {
    // UnityAd has the higher priority 5 but an empty id and was never inited, so the load ends on
    // IronSrc with code 6.
    start("", 5, "key-1", 3);
    assertCalls("nativeOnInitCallback[10, IronSrc]");
    DagorAdsMediator.loadAds();
    assertCalls("nativeOnLoadCallback[6, IronSrc]");
  }

  @Test
  public void singleLoadChecksTheProvider() {
    start("", 0, "key-1", 0);
    Engine.calls.clear();
    // An unknown name answers 7 and a registered but uninited provider answers 1, both recorded by
    // the time of idling.
    DagorAdsMediator.loadAdsForProvider("NoSuchAds");
    DagorAdsMediator.loadAdsForProvider("UnityAd");
    assertCalls("nativeOnLoadCallback[7, NoSuchAds]", "nativeOnLoadCallback[1, UnityAd]");
    DagorAdsMediator.loadAdsForProvider("IronSrc");
    // A real load is deferred: nothing is recorded until the idle inside assertCalls.
    assertTrue(Engine.calls.isEmpty());
    assertCalls("nativeOnLoadCallback[6, IronSrc]");
    // A second load of a provider that is already loaded answers 6 at once, without an idle.
    DagorAdsMediator.loadAdsForProvider("IronSrc");
    assertEquals(List.of("nativeOnLoadCallback[6, IronSrc]"), Engine.calls);
  }

  @Test
  public void showGivesTheLoadedAdOnce() {
    // Here UnityAd is inited with priority 5, and IronSrc has an empty id.
    start("game-1", 5, "", 3);
    Engine.calls.clear();
    // Before any load: a queued show answers 2 with no name, an unknown name 7, uninited IronSrc
    // 1, and inited but unloaded UnityAd 2.
    DagorAdsMediator.showAds();
    DagorAdsMediator.showAdsForProvider("NoSuchAds");
    DagorAdsMediator.showAdsForProvider("IronSrc");
    DagorAdsMediator.showAdsForProvider("UnityAd");
    assertCalls("nativeOnShowCallback[2, ]", "nativeOnShowCallback[7, NoSuchAds]", "nativeOnShowCallback[1, IronSrc]",
        "nativeOnShowCallback[2, UnityAd]");

    DagorAdsMediator.loadAds();
    Engine.idle();
    DagorAdsMediator.showAds();
    // A UnityAd show answers 5, then a reward with code 0 and an empty item name. It also uses up
    // the loaded ad, so the next showAds answers 2.
    assertCalls("nativeOnLoadCallback[6, UnityAd]", "nativeOnShowCallback[5, UnityAd]", "nativeOnRewardCallback[0, , UnityAd]");
    assertFalse(DagorAdsMediator.isAdsLoadedForProvider("UnityAd"));
    DagorAdsMediator.showAds();
    assertCalls("nativeOnShowCallback[2, ]");
  }

  @Test
  public void ironSourceShowRewardsClosesFailsAndReportsClicks() {
    start(null, 0, "key-1", 0);
    Engine.calls.clear();
    DagorAdsMediator.loadAds();
    Engine.idle();
    DagorAdsMediator.showAds();
    // For IronSrc the sequence is load 6, show 5, reward 1 for "Virtual Item", then show 4. The
    // loaded state is gone afterwards.
    assertCalls("nativeOnLoadCallback[6, IronSrc]", "nativeOnShowCallback[5, IronSrc]",
        "nativeOnRewardCallback[1, Virtual Item, IronSrc]", "nativeOnShowCallback[4, IronSrc]");
    assertFalse(DagorAdsMediator.isAdsLoaded());
    // A click that comes in through the listener held by IronSource is forwarded with an empty
    // first field and the provider name.
    IronSource.listener.onRewardedVideoAdClicked(null);
    assertCalls("nativeOnClickCallback[, IronSrc]");

    DagorAdsMediator.loadAds();
    Engine.idle();
    // With IronSource.ready false, the show answers 3 and the ad no longer counts as loaded.
    IronSource.ready = false;
    DagorAdsMediator.showAds();
    assertCalls("nativeOnLoadCallback[6, IronSrc]", "nativeOnShowCallback[3, IronSrc]");
    assertFalse(DagorAdsMediator.isAdsLoaded());
  }

  @Test
  public void stateQueriesFollowTheProviders() {
    start("", 0, "key-1", 0);
    assertTrue(DagorAdsMediator.isAdsInited());
    assertTrue(DagorAdsMediator.isAdsInitedForProvider("IronSrc"));
    assertFalse(DagorAdsMediator.isAdsInitedForProvider("UnityAd"));
    assertFalse(DagorAdsMediator.isAdsInitedForProvider("NoSuchAds"));
    assertFalse(DagorAdsMediator.isAdsLoaded());
    DagorAdsMediator.loadAdsForProvider("IronSrc");
    Engine.idle();
    assertTrue(DagorAdsMediator.isAdsLoaded());
    assertTrue(DagorAdsMediator.isAdsLoadedForProvider("IronSrc"));
    assertFalse(DagorAdsMediator.isAdsLoadedForProvider("UnityAd"));

    // Starting again without an IronSrc key leaves nothing inited, so isAdsInited reflects only
    // what was registered after the latest start.
    start("", 0, null, 0);
    assertFalse(DagorAdsMediator.isAdsInited());
  }

  @Test
  public void withoutMediatorEverythingIsNotInited() {
    // Without a mediator, registration returns false and the status is empty. Every load and show
    // then answers 1, passing through the provider name when one was given.
    Engine.reset();
    assertFalse(addProviderInit("UnityAd", "game-1"));
    assertEquals("", DagorAdsMediator.getProvidersStatus());
    assertFalse(DagorAdsMediator.isAdsInited());
    DagorAdsMediator.loadAds();
    DagorAdsMediator.loadAdsForProvider("UnityAd");
    DagorAdsMediator.showAds();
    DagorAdsMediator.showAdsForProvider("UnityAd");
    assertCalls("nativeOnLoadCallback[1, ]", "nativeOnLoadCallback[1, UnityAd]", "nativeOnShowCallback[1, ]",
        "nativeOnShowCallback[1, UnityAd]");
  }

  @Test
  public void pauseAndResumeReachInitedIronSource() {
    // An empty key means IronSource is never inited, so pause does not reach it. With a key, pause
    // and resume set and clear IronSource.paused.
    start(null, 0, "", 0).pause();
    assertFalse(IronSource.paused);

    ActivityController<DagorCommonActivity> game = start(null, 0, "key-1", 0).pause();
    assertTrue(IronSource.paused);
    game.resume();
    assertFalse(IronSource.paused);
  }
}
