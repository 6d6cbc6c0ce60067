// Stand-in for ExoPlayer 2.x's IMA extension ImaAdsLoader: requests no ads, so no ad event is told.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public final class ImaAdsLoader implements AdsLoader {
  private ImaAdsLoader() {}

  public void setPlayer(Player player) {}

  public void release() {}

  public static final class Builder {
    public Builder(Context context) {}

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      return this;
    }

    public ImaAdsLoader buildForAdTag(Uri adTagUri) {
      return new ImaAdsLoader();
    }
  }
}
