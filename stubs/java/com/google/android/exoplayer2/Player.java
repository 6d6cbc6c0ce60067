// Stand-in for ExoPlayer 2.x's Player: the state a player shows and the listener it tells of changes.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  /**
   * Only two of the library's listener callbacks; onPlayerError and the rest are absent.
   */
  interface EventListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
  }

  void addListener(EventListener listener);
  void removeListener(EventListener listener);
  int getPlaybackState();
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  void seekTo(long positionMs);
  long getCurrentPosition();
  long getDuration();
  boolean isPlayingAd();
  int getRendererType(int index);
  void stop();
  void release();
}
