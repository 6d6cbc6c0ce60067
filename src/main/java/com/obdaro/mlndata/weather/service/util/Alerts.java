/*
 * Offers a function that flattens one AlertData into an Observable emitting each of its alerts,
 * ready for flatMap.
 */
package com.obdaro.mlndata.weather.service.util;

import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertData;

import rx.Observable;
import rx.functions.Func1;

public class Alerts {

    public static final Func1<AlertData, Observable<Alert>> EXTRACT_ALERTS = data -> Observable.from(data.getAlerts());
}
