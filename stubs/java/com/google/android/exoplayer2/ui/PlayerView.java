// Stand-in for ExoPlayer 2.x's PlayerView: the view a player's video shows in; the stand-in player
// makes no pictures, so it stays empty.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The player is ignored here; ExoPlayer's view attaches it.
   */
  public void setPlayer(Player player) {}
}
