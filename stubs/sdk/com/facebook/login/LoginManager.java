// Stand-in for the Facebook SDK's login manager: no Facebook server is reached. It starts the
// sign-in screen for a result, and reads that screen's answer: RESULT_OK with the extra
// "access_token" (and optionally "expires_at", in milliseconds) makes that token current and
// succeeds, RESULT_OK with the extra "error" fails, anything else is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
  public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
  public static final int REQUEST_CODE = 64206;

  static final LoginManager instance = new LoginManager();

  public static LoginManager getInstance() {
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
      if (resultCode != Activity.RESULT_OK || data == null) {
        callback.onCancel();
      } else if (data.getStringExtra("access_token") == null) {
        callback.onError(new FacebookException(data.getStringExtra("error")));
      } else {
        AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getLongExtra("expires_at", Long.MAX_VALUE));
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
      }
    });
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    activity.startActivityForResult(intent, REQUEST_CODE);
  }
}
