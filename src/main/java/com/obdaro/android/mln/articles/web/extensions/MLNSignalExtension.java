/*
 * Intercepts the mlnsignal links a web page loads and turns each one into a single call on the
 * SignalReceiver, chosen by the link's host. A link with any other scheme returns false, so the
 * web client loads it normally. Every mlnsignal link returns true, including one dropped with a
 * warning, so the WebView never tries to navigate to it.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.OpenWeatherFeature;
import com.obdaro.android.mln.web.signals.OpenWeatherSelectorSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * Takes the signal links a page follows and hands them to the receiver:
 * mlnsignal://open/weather?channel=ID&amp;type=FEATURE, mlnsignal://open/weatherselector,
 * mlnsignal://navigate?uri=MLN_URI, mlnsignal://event?name=NAME, mlnsignal://ready and
 * mlnsignal://height?px=PIXELS. A malformed signal is dropped.
 */
public class MLNSignalExtension implements FirstPageFinishWebClient.Extension {
    public static final String SCHEME = "mlnsignal";

    private final SignalReceiver receiver;

    public MLNSignalExtension(SignalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // String.valueOf turns a missing host into the text "null". That text matches no kind, so
        // the link falls through to the drop at the end instead of throwing.
        final String kind = String.valueOf(uri.getHost());
        if (kind.equals("open")) {
            final String target = uri.getLastPathSegment();
            // Only the last path segment picks the target, and the weather case hands the whole
            // URI to OpenWeatherFeature.fromUri. A null result, or any other target, drops the
            // signal.
            final OpenSignal signal = "weather".equals(target) ? OpenWeatherFeature.fromUri(uri)
                    : "weatherselector".equals(target) ? new OpenWeatherSelectorSignal() : null;
            if (signal != null) {
                receiver.onOpenSignal(signal);
                return true;
            }
        } else if (kind.equals("navigate")) {
            // An absent result, for example from an unparsable uri parameter, drops the signal.
            final Optional<MlnUri> target = MlnUris.tryParseUri(uri.getQueryParameter("uri"));
            if (target.isPresent()) {
                receiver.onNavigationSignal(new NavigationSignal(target.get()));
                return true;
            }
        } else if (kind.equals("event")) {
            final String name = uri.getQueryParameter("name");
            if (name != null) {
                receiver.onAppEventSignal(new AppEventSignal(name));
                return true;
            }
        } else if (kind.equals("ready")) {
            receiver.onReadySignal();
            return true;
        } else if (kind.equals("height")) {
            try {
                // A missing px parameter makes parseFloat throw NullPointerException, and text
                // such as "abc" throws NumberFormatException; both are caught and the signal is
                // dropped. For px=240.5 the receiver gets 240.5f.
                receiver.onHeightChangeSignal(Float.parseFloat(uri.getQueryParameter("px")));
                return true;
            } catch (NullPointerException | NumberFormatException ignored) {
            }
        }
        // Reached for unknown kinds and for every malformed signal above.
        Timber.w("Dropped signal %s", uri);
        return true;
    }
}
