/*
 * Tests the Facebook sign-in flow through the activity. loginFB opens a screen for result, and the
 * activity turns the result it receives into a native sign-in callback and, on success, a stored
 * token.
 */
package com.evvofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvofen.engine.Engine;
import com.facebook.AccessToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * Starts a login and feeds the given result back for the screen it opened, so that
   * onActivityResult reaches the sign-in object.
   */
  static void answer(DagorCommonActivity game, int resultCode, Intent data) {
    DagorFBLogin.loginFB();
    ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
    shadowOf(game).receiveResult(screen.intent, resultCode, data);
  }

  @Test
  public void signInAnswersThroughTheActivity() {
    AccessToken.setCurrentAccessToken(null);
    Engine.reset();
    // With no current token and no activity, login answers code 3 at once.
    DagorFBLogin.loginFB();
    assertEquals(List.of("nativeSignInCallback[3, , ]"), Engine.calls);

    DagorCommonActivity game = Engine.start(new Intent()).get();
    // Cancel answers 2, an "error" extra answers 3, and an "access_token" extra answers 1 and
    // stores the token.
    answer(game, Activity.RESULT_CANCELED, null);
    answer(game, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
    assertFalse(DagorFBLogin.isFBLogined());
    answer(game, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1"));
    assertTrue(DagorFBLogin.isFBLogined());
    assertEquals("token-1", DagorFBLogin.getFBToken());

    // When already signed in, login opens no screen and repeats code 1 with the stored token.
    DagorFBLogin.loginFB();
    assertNull(shadowOf(game).getNextStartedActivityForResult());
    assertEquals(List.of("nativeSignInCallback[2, , ]", "nativeSignInCallback[3, , ]", "nativeSignInCallback[1, , token-1]",
        "nativeSignInCallback[1, , token-1]"), Engine.calls);
  }
}
