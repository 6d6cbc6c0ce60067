// Stand-in for ExoPlayer 2.x's DefaultRenderersFactory: the stand-in player's renderers are fixed.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;

  public DefaultRenderersFactory(Context context) {}

  /**
   * The mode is ignored here, unlike ExoPlayer, which uses it.
   */
  public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
    return this;
  }
}
