package com.evvofen.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.evvofen.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DagorCommonActivityTest {
  static Intent launch(String uri) {
    return new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
  }

  @Test
  public void startReportsLibraryDeepLinkAndArguments() {
    DagorCommonActivity game = Engine.start(launch("game://open/shop/item42").putExtra("args", "-window"));
    assertEquals("game", game.getLibraryName());
    assertEquals("{\"scheme\":\"game\",\"host\":\"open\",\"path\":\"/shop/item42\",\"params\":[\"shop\",\"item42\"]}",
        game.getStartDeepLinkParams());
    assertEquals("-window", game.getIntentArguments());
  }
}
