/*
 * Connects Facebook Login to native code through a single process-wide instance. The first
 * getInstance(Activity) call creates it and registers a callback that maps cancel, error and
 * success to codes 2, 3 and 1 for nativeSignInCallback, passing the access token only on success.
 * loginFB reuses a still-valid token when one exists and otherwise opens the login screen. Results
 * reach the callback only after the owning activity forwards them to handleActivityResult.
 */
package com.evvofen.common;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;

public class DagorFBLogin {
  public Activity activity;

  public static volatile DagorFBLogin instance;

  public static DagorFBLogin getInstance(Activity a) {
    synchronized (DagorFBLogin.class)
    {
      // Creates the instance only on the first call with a non-null activity; later calls keep the
      // first activity.
      if (instance == null && a != null)
        instance = new DagorFBLogin(a);
    }

    return instance;
  }

  public static DagorFBLogin getInstance() {
    // Null until the Activity overload has created the instance.
    return instance;
  }

  // callbacks handler
  public CallbackManager callbackManager;

  public DagorFBLogin(Activity a) {
    activity = a;
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onCancel() {
        DagorLogger.info("fb: cancel");
        notifySignIn(2, "", "");
      }

      @Override
      public void onError(FacebookException exception) {
        DagorLogger.info("fb: fail " + exception.getMessage());
        notifySignIn(3, "", "");
      }

      @Override
      public void onSuccess(LoginResult loginResult) {
        DagorLogger.info("fb: success");
        notifySignIn(1, "", loginResult.getAccessToken().getToken());
      }
    });
  }

  public static void notifySignIn(int error, String nick, String token) {
    nativeSignInCallback(error, nick, token);
  }

  public static boolean isFBLogined() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken != null && !accessToken.isExpired())
      return true;

    return false;
  }

  public static String getFBToken() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken != null && !accessToken.isExpired())
      return accessToken.getToken();

    return "";
  }

  public static void loginFB() {
    if (instance != null) {
      instance.startFacebookLogin();
    } else {
      // With no instance yet, error 3 is reported and no login starts.
      nativeSignInCallback(3, "", "");
    }
  }

  private static native void nativeSignInCallback(int error, String email, String token);

  public void startFacebookLogin() {
    // An unexpired token skips the login screen and is reported as success right away.
    if (isFBLogined()) {
      DagorLogger.info("fb: already logined");
      nativeSignInCallback(1, "", getFBToken());
      return;
    }

    // Only public_profile is requested.
    Collection PERMISSIONS = Arrays.asList("public_profile");
    LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // The callback registered in the constructor fires only after this forwarding.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

}
