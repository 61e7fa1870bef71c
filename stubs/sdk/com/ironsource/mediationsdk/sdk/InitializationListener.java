// Stand-in for the ironSource SDK's listener (see IronSource).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
  void onInitializationComplete();
}
