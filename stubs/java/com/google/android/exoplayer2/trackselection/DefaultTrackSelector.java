// Stand-in for ExoPlayer 2.x's DefaultTrackSelector: keeps the selection parameters (disabled
// renderers, one override per renderer) the app sets; selects nothing itself.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
  private volatile Parameters parameters = new Parameters(new HashSet<>(), new HashMap<>());

  public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {}

  public Parameters getParameters() {
    return parameters;
  }

  public ParametersBuilder buildUponParameters() {
    return new ParametersBuilder(parameters.disabled, parameters.overrides);
  }

  public void setParameters(ParametersBuilder builder) {
    parameters = new Parameters(builder.disabled, builder.overrides);
  }

  public static class Parameters {
    final Set<Integer> disabled;
    final Map<Integer, Map.Entry<TrackGroupArray, SelectionOverride>> overrides;

    Parameters(Set<Integer> disabled, Map<Integer, Map.Entry<TrackGroupArray, SelectionOverride>> overrides) {
      this.disabled = new HashSet<>(disabled);
      this.overrides = new HashMap<>(overrides);
    }

    public boolean getRendererDisabled(int rendererIndex) {
      return disabled.contains(rendererIndex);
    }

    /** The override set for these groups of the renderer, or null. */
    public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
      Map.Entry<TrackGroupArray, SelectionOverride> entry = overrides.get(rendererIndex);
      // Groups match by identity here, while ExoPlayer compares TrackGroupArray with equals.
      return entry != null && entry.getKey() == groups ? entry.getValue() : null;
    }
  }

  public static final class ParametersBuilder extends Parameters {
    ParametersBuilder(Set<Integer> disabled, Map<Integer, Map.Entry<TrackGroupArray, SelectionOverride>> overrides) {
      super(disabled, overrides);
    }

    public ParametersBuilder setRendererDisabled(int rendererIndex, boolean isDisabled) {
      if (isDisabled) {
        disabled.add(rendererIndex);
      } else {
        disabled.remove(rendererIndex);
      }
      return this;
    }

    public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
      // This replaces any earlier override for the renderer, unlike ExoPlayer, which keeps one per
      // track group array.
      overrides.put(rendererIndex, new SimpleImmutableEntry<>(groups, override));
      return this;
    }

    public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
      overrides.remove(rendererIndex);
      return this;
    }
  }

  /** Selects the given tracks of one track group. */
  public static final class SelectionOverride {
    public final int groupIndex;
    public final int[] tracks;

    public SelectionOverride(int groupIndex, int... tracks) {
      this.groupIndex = groupIndex;
      // This copy is left unsorted, unlike ExoPlayer, which sorts it.
      this.tracks = tracks.clone();
    }
  }
}
