// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: keeps the state the app reads and changes and tells
// its listeners; on prepare it reads the media off the main thread for its duration and text tracks
// (a load error leaves it idle), and plays a pre-roll first, for the ad's duration of playing time;
// decodes and draws nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
  // The renderers DefaultRenderersFactory builds, by track type.
  private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

  private final DefaultTrackSelector trackSelector;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Never becomes STATE_ENDED here, unlike ExoPlayer, which ends when the media ends.
   */
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private long positionMs;
  private long durationMs = C.TIME_UNSET;
  private boolean playingAd;
  private MediaSource.Info content;
  private long adLeftMs;
  private long adPlayingSince = -1;
  private final Runnable adEnd = () -> {
    playingAd = false;
    adPlayingSince = -1;
    mapTracks(content.durationMs, content.textGroups);
  };
  // Counts prepares and stops, so that a load finishing after a newer one or a stop is dropped.
  private int preparation;

  protected SimpleExoPlayer(DefaultTrackSelector trackSelector) {
    this.trackSelector = trackSelector;
  }

  /** Buffers while the media is read, then is ready: its pre-roll first, then the content with its text groups. */
  @Override
  public void prepare(MediaSource mediaSource) {
    int current = ++preparation;
    positionMs = 0;
    durationMs = C.TIME_UNSET;
    playingAd = false;
    setPlaybackState(STATE_BUFFERING);
    new Thread(() -> {
      MediaSource.Info info = read(mediaSource);
      main.post(() -> {
        if (current == preparation) {
          prepared(info);
        }
      });
    }).start();
  }

  private static MediaSource.Info read(MediaSource mediaSource) {
    try {
      return mediaSource.read();
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  private void prepared(MediaSource.Info info) {
    if (info == null) {
      setPlaybackState(STATE_IDLE);
      return;
    }
    content = info;
    playingAd = info.adDurationMs != C.TIME_UNSET;
    adLeftMs = info.adDurationMs;
    mapTracks(playingAd ? info.adDurationMs : info.durationMs, playingAd ? 0 : info.textGroups);
    setPlaybackState(STATE_READY);
  }

  /** The pre-roll's time runs only while it plays: its end is (re)scheduled or held as playback goes. */
  private void clockAd() {
    main.removeCallbacks(adEnd);
    if (adPlayingSince >= 0) {
      adLeftMs -= SystemClock.uptimeMillis() - adPlayingSince;
      adPlayingSince = -1;
    }
    if (playingAd && playWhenReady && playbackState == STATE_READY) {
      adPlayingSince = SystemClock.uptimeMillis();
      main.postDelayed(adEnd, adLeftMs);
    }
  }

  private void mapTracks(long durationMs, int textGroups) {
    this.durationMs = durationMs;
    TrackGroupArray[] groups = new TrackGroupArray[RENDERER_TYPES.length];
    Arrays.fill(groups, TrackGroupArray.EMPTY);
    groups[2] = new TrackGroupArray(textGroups);
    trackSelector.selectTracks(groups);
    for (EventListener listener : listeners) {
      listener.onTracksChanged(groups[2], new TrackSelectionArray());
    }
  }

  private void setPlaybackState(int state) {
    playbackState = state;
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, state);
    }
    clockAd();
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
    // Only stores the position; unlike ExoPlayer's, it never advances during playback.
    this.positionMs = positionMs;
  }

  @Override
  public long getCurrentPosition() {
    return positionMs;
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public boolean isPlayingAd() {
    return playingAd;
  }

  @Override
  public int getRendererType(int index) {
    return RENDERER_TYPES[index];
  }

  @Override
  public void stop() {
    preparation++;
    setPlaybackState(STATE_IDLE);
  }

  @Override
  public void release() {
    preparation++;
    listeners.clear();
    playbackState = STATE_IDLE;
    clockAd();
  }
}
