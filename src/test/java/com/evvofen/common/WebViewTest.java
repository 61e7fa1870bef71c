/*
 * Tests the in-game web dialog. Show is called from a worker thread, and the dialog can be read
 * once the main looper has been idled. The tests then inspect its WebView, its toolbar buttons and
 * how it closes.
 */
package com.evvofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.evvofen.engine.Engine;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
  static final String PAGE = "https://pages.test/offer";
  static final String CLOSE = "https://pages.test/close";

  /**
   * Show runs on another thread, which is joined; idling then runs the work posted to the main
   * thread before the instance is read.
   */
  static DagorWebView show(boolean bar, String closeUrl) throws InterruptedException {
    DagorCommonActivity game = Engine.start(new Intent()).get();
    Thread engine = new Thread(() -> DagorWebView.Show(game, PAGE, bar, closeUrl));
    engine.start();
    engine.join();
    Engine.idle();
    return DagorWebView.getInstance();
  }

  /**
   * Passes the client a proxy request whose getUrl yields the parsed url, and returns whether the
   * client took over the loading.
   */
  static boolean navigate(DagorWebView dialog, String url) {
    WebViewClient client = shadowOf(dialog.webView).getWebViewClient();
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    boolean cancelled = client.shouldOverrideUrlLoading(dialog.webView, request);
    Engine.idle();
    return cancelled;
  }

  @Test
  public void showOpensTheDialogWithItsBar() throws Exception {
    DagorWebView first = show(true, CLOSE);
    // libraryLoaded stays false here even though the dialog shows.
    assertFalse(DagorWebView.libraryLoaded);
    assertTrue(DagorWebView.IsShown());
    assertEquals(PAGE, shadowOf(first.webView).getLastLoadedUrl());
    // Each toolbar image resolves by name to a nonzero id and has a drawable with real width.
    for (String image : new String[] {"embed_back", "embed_refresh", "embed_close"})
      assertNotEquals(0, DagorWebView.getDrawableId(first.getContext(), image));
    for (ImageButton button : new ImageButton[] {first.backButton, first.refreshButton, first.closeButton})
      assertTrue(button.getDrawable().getIntrinsicWidth() > 0);

    // Showing again replaces the open dialog: the first is dismissed, and without the bar no back
    // button is created.
    DagorWebView.Show((DagorCommonActivity) first.context, PAGE, false, null);
    DagorWebView second = DagorWebView.getInstance();
    assertFalse(first.isShowing());
    assertTrue(second.isShowing());
    assertNull(second.backButton);
  }

  @Test
  public void closeUrlEndsTheDialog() throws Exception {
    DagorWebView dialog = show(false, CLOSE);
    // Other urls return false and keep the dialog open. The close url returns true and dismisses
    // it, and calling Hide afterwards changes nothing.
    assertFalse(navigate(dialog, PAGE + "/next"));
    assertTrue(DagorWebView.IsShown());
    assertTrue(navigate(dialog, CLOSE));
    assertFalse(DagorWebView.IsShown());
    assertFalse(dialog.isShowing());
    DagorWebView.Hide();

    // With an empty close url no navigation matches, so only Hide closes the dialog, after an
    // idle.
    dialog = show(false, "");
    assertFalse(navigate(dialog, CLOSE));
    assertTrue(DagorWebView.IsShown());
    DagorWebView.Hide();
    Engine.idle();
    assertFalse(DagorWebView.IsShown());
  }

  @Test
  public void backWalksTheHistoryThenCloses() throws Exception {
    DagorWebView dialog = show(true, null);
    ShadowWebView page = shadowOf(dialog.webView);
    // Three history entries let back step twice before the history runs out.
    page.pushEntryToHistory(PAGE);
    page.pushEntryToHistory(PAGE + "/2");
    page.pushEntryToHistory(PAGE + "/3");
    dialog.refreshButton.performClick();
    assertEquals(1, page.getReloadInvocations());
    // A down and up pair of the back key counts as one step back.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, page.getGoBackInvocations());
    dialog.backButton.performClick();
    assertEquals(2, page.getGoBackInvocations());
    assertTrue(DagorWebView.IsShown());

    // With no history left, back closes the dialog.
    dialog.backButton.performClick();
    Engine.idle();
    assertFalse(DagorWebView.IsShown());

    dialog = show(false, null);
    // Without the bar, the back key closes a dialog that has no history.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Engine.idle();
    assertFalse(dialog.isShowing());
  }
}
