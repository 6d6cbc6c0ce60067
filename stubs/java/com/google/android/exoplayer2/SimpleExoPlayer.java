// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: keeps the state the app reads and changes and tells
// its listeners; decodes and draws nothing, so no duration is known and no ad plays.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
  // The renderers DefaultRenderersFactory builds, by track type.
  private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

  private final DefaultTrackSelector trackSelector;
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private long positionMs;

  protected SimpleExoPlayer(DefaultTrackSelector trackSelector) {
    this.trackSelector = trackSelector;
  }

  /** Maps an empty track group list to each renderer (nothing is parsed) and becomes ready. */
  @Override
  public void prepare(MediaSource mediaSource) {
    positionMs = 0;
    TrackGroupArray[] groups = new TrackGroupArray[RENDERER_TYPES.length];
    Arrays.fill(groups, TrackGroupArray.EMPTY);
    trackSelector.selectTracks(groups);
    for (EventListener listener : listeners) {
      listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
    }
    setPlaybackState(STATE_READY);
  }

  private void setPlaybackState(int state) {
    playbackState = state;
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, state);
    }
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      setPlaybackState(playbackState);
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
  }

  @Override
  public long getCurrentPosition() {
    return positionMs;
  }

  @Override
  public long getDuration() {
    return C.TIME_UNSET;
  }

  @Override
  public boolean isPlayingAd() {
    return false;
  }

  @Override
  public int getRendererType(int index) {
    return RENDERER_TYPES[index];
  }

  @Override
  public void stop() {
    setPlaybackState(STATE_IDLE);
  }

  @Override
  public void release() {
    listeners.clear();
    playbackState = STATE_IDLE;
  }
}
