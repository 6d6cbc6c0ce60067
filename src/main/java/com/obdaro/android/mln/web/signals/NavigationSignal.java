package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUri;

/** A page asks to show app content named by an MLN URI. */
public class NavigationSignal {
    private final MlnUri uri;

    public NavigationSignal(MlnUri uri) {
        this.uri = uri;
    }

    public Intent getIntent(Context context) {
        // Builds a new intent from the given context on every call.
        return MlnUriIntents.forUri(context, uri, false);
    }
}
