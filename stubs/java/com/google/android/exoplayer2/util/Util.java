// Stand-in for ExoPlayer 2.x's Util: the content type inferred from a file name's extension.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
  private Util() {}

  /** .mpd is DASH, .m3u8 HLS, .ism or .isml (optionally with /manifest) SmoothStreaming, else OTHER. */
  public static int inferContentType(String fileName) {
    String name = fileName.toLowerCase(Locale.ROOT);
    if (name.endsWith(".mpd")) {
      return C.TYPE_DASH;
    } else if (name.endsWith(".m3u8")) {
      return C.TYPE_HLS;
    } else if (name.matches(".*\\.isml?(/manifest(\\(.+\\))?)?")) {
      return C.TYPE_SS;
    }
    return C.TYPE_OTHER;
  }

  public static int inferContentType(Uri uri) {
    String path = uri.getPath();
    return path == null ? C.TYPE_OTHER : inferContentType(path);
  }
}
