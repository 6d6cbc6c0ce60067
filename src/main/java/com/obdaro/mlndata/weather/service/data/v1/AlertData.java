package com.obdaro.mlndata.weather.service.data.v1;

import java.util.Collections;
import java.util.List;

/** A channel's weather alerts feed: {"alerts": [...]}. */
public class AlertData {

    /**
     * Stays empty, not null, when the JSON has no alerts key.
     */
    private List<Alert> alerts = Collections.emptyList();

    public List<Alert> getAlerts() {
        return alerts;
    }
}
