/*
 * Fetches the alerts for a content URI. The base URL is read from the settings on every call;
 * without one, nothing is requested and the stream is empty. The response is read as an array of
 * ContentAlert and each alert is emitted on its own. Any failure, in the network or in parsing,
 * ends the stream empty instead of as an error.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Joiner;

import okhttp3.HttpUrl;
import rx.Observable;

/** The alerts of a category or subcategory: {ALERTS_URL}/content/{categoryId}[/{subcategoryId}].json. */
public class ContentAlertService {

    private final OkNetwork network;
    private final SettingRetriever settings;

    public ContentAlertService(OkNetwork network, SettingRetriever settings) {
        this.network = network;
        this.settings = settings;
    }

    /** The content's alerts in feed order; none when the feed is missing or unreadable. */
    public Observable<ContentAlert> getAlerts(MlnUri contentUri) {
        HttpUrl base = AppAlerts.alertsUrl(settings);
        if (base == null) {
            return Observable.empty();
        }
        // skipNulls leaves out a missing subcategory. For example, category news with no
        // subcategory gives content/news.json, while news with subcategory local gives
        // content/news/local.json.
        String path = Joiner.on('/').skipNulls().join(contentUri.getCategoryFilter(), contentUri.getSubcategoryFilter());
        return network.getUrl(base.newBuilder().addPathSegments("content/" + path + ".json").build().toString())
                .compose(OkUtil.responseAsType(ContentAlert[].class))
                .flatMap(Observable::from)
                .onErrorResumeNext(Observable.empty());
    }
}
