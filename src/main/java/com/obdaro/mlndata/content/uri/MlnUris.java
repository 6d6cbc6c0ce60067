package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class MlnUris {

    /** The MLN URI the string is, or absent for null, another kind of URI or a malformed one. */
    public static Optional<MlnUri> tryParseUri(String uri) {
        if (uri == null) {
            return Optional.absent();
        }
        try {
            URI parsed = new URI(uri);
            String path = parsed.getRawPath();
            if (!MlnUri.SCHEME.equals(parsed.getScheme()) || path == null || !path.startsWith("/")) {
                return Optional.absent();
            }
            // The -1 limit keeps trailing empty strings, so "/a/" or "/a//b" yields an empty id
            // and is rejected.
            String[] ids = path.substring(1).split("/", -1);
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].isEmpty()) {
                    return Optional.absent();
                }
                // A literal plus becomes %2B before decoding so it stays a plus instead of turning
                // into a space.
                ids[i] = URLDecoder.decode(ids[i].replace("+", "%2B"), "UTF-8");
            }
            if ("jump".equals(parsed.getHost()) && ids.length == 1) {
                SubcategoryType type = SubcategoryType.getType(ids[0]);
                return type == SubcategoryType.UNKNOWN ? Optional.absent() : Optional.of(new MlnJumpUri(type));
            }
            if (!"content".equals(parsed.getHost()) || ids.length > 3) {
                return Optional.absent();
            }
            return Optional.of(ids.length == 3 ? new MlnUri(ids[0], ids[1], ids[2])
                    : new MlnNavUri(ids[0], ids.length == 2 ? ids[1] : null));
        } catch (URISyntaxException | UnsupportedEncodingException | IllegalArgumentException e) {
            return Optional.absent();
        }
    }
}
