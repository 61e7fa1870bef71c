// Stand-in for the Facebook SDK's access token: the current one is kept in memory.
package com.facebook;

public class AccessToken {
  static AccessToken current;

  public final String token;
  public final long expiresAtMillis;

  public AccessToken(String token, long expiresAtMillis) {
    this.token = token;
    this.expiresAtMillis = expiresAtMillis;
  }

  public static AccessToken getCurrentAccessToken() {
    return current;
  }

  public static void setCurrentAccessToken(AccessToken accessToken) {
    current = accessToken;
  }

  public String getToken() {
    return token;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= expiresAtMillis;
  }
}
