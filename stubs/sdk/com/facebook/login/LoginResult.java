// Stand-in for the Facebook SDK's sign-in result (see LoginManager).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
  public final AccessToken accessToken;

  public LoginResult(AccessToken accessToken) {
    this.accessToken = accessToken;
  }

  public AccessToken getAccessToken() {
    return accessToken;
  }
}
