// The start: launches the game's main activity as Android does, with a deep link and arguments,
// and prints what the Java side reports to the engine and the native calls that it received.
// Run with: mvn -B -q test -Dtest=GameStart
package com.evvofen.engine;

import android.content.Intent;
import android.net.Uri;

import com.evvofen.common.DagorCommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
  @Test
  public void start() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/shop/item42")).putExtra("args", "-window");
    DagorCommonActivity game = Engine.start(intent).get();
    System.out.println("library: " + game.getLibraryName());
    System.out.println("deep link: " + game.getStartDeepLinkParams());
    System.out.println("arguments: " + game.getIntentArguments());
    System.out.println("battery: " + game.getBattery() + (game.getIsBatteryCharging() ? " charging" : ""));
    System.out.println("thermal status: " + game.getThermalStatus());
    System.out.println("safe area: " + game.getSafeArea() + " (hor " + game.getSafeAreaHor() + ", vert " + game.getSafeAreaVert() + ")");
    System.out.println("market: " + game.getSourceMarketString());
    System.out.println("native calls: " + Engine.calls);
  }
}
