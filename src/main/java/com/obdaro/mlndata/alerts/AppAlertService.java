package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import okhttp3.HttpUrl;
import rx.Observable;

/** The app-wide alerts: the live tile at {ALERTS_URL}/livetile.json. */
public class AppAlertService {

    private final OkNetwork network;
    private final SettingRetriever settings;

    public AppAlertService(OkNetwork network, SettingRetriever settings) {
        this.network = network;
        this.settings = settings;
    }

    /** The current live tile; empty when there is none or it cannot be read. */
    public Observable<LiveTileAlert> getLiveTileAlert() {
        // With no alerts URL set, there is no tile and no request.
        HttpUrl base = AppAlerts.alertsUrl(settings);
        if (base == null) {
            return Observable.empty();
        }
        // addPathSegment appends after the base's path. Network and parse errors end as an empty
        // stream, not an error.
        return network.getUrl(base.newBuilder().addPathSegment("livetile.json").build().toString())
                .compose(OkUtil.responseAsType(LiveTileAlert.class))
                .onErrorResumeNext(Observable.empty());
    }
}
