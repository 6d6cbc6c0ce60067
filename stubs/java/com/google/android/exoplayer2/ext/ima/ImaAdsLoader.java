// Stand-in for ExoPlayer 2.x's IMA extension ImaAdsLoader: reads the ad tag's VAST for the duration of
// its linear ad (the pre-roll the player then plays); tells no ad events and shows no ad UI.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImaAdsLoader implements AdsLoader {
  private static final Pattern LINEAR_DURATION =
      Pattern.compile("<Linear[\\s>][\\s\\S]*?<Duration>\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)\\s*</Duration>");

  private final Uri adTagUri;

  private ImaAdsLoader(Uri adTagUri) {
    this.adTagUri = adTagUri;
  }

  public void setPlayer(Player player) {}

  public void release() {}

  /** A tag that cannot be read or has no linear ad gives no ad (C.TIME_UNSET), as an ad error does. */
  @Override
  public long readAdDurationMs() {
    try (InputStream in = new URL(adTagUri.toString()).openStream()) {
      Matcher m = LINEAR_DURATION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      return m.find()
          ? (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000
              + Math.round(Double.parseDouble(m.group(3)) * 1000)
          : C.TIME_UNSET;
    } catch (IOException e) {
      return C.TIME_UNSET;
    }
  }

  public static final class Builder {
    public Builder(Context context) {}

    /**
     * The listener is ignored here, so no ad events arrive; ExoPlayer forwards IMA's ad events to
     * it.
     */
    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      return this;
    }

    public ImaAdsLoader buildForAdTag(Uri adTagUri) {
      return new ImaAdsLoader(adTagUri);
    }
  }
}
