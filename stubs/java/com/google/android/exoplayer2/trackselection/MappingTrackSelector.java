// Stand-in for ExoPlayer 2.x's MappingTrackSelector: keeps the track groups the player last mapped to
// its renderers.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
  private MappedTrackInfo currentMappedTrackInfo;

  /** Null until the player has prepared a source. */
  public final MappedTrackInfo getCurrentMappedTrackInfo() {
    return currentMappedTrackInfo;
  }

  /** Called by the player: one entry per renderer, in the player's renderer order. */
  public final void selectTracks(TrackGroupArray[] rendererTrackGroups) {
    currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups.clone());
  }

  public static final class MappedTrackInfo {
    private final TrackGroupArray[] rendererTrackGroups;

    private MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
      this.rendererTrackGroups = rendererTrackGroups;
    }

    public int getRendererCount() {
      return rendererTrackGroups.length;
    }

    public TrackGroupArray getTrackGroups(int rendererIndex) {
      return rendererTrackGroups[rendererIndex];
    }
  }
}
