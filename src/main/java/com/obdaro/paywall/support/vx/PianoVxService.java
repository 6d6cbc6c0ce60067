/*
 * Provider sign-in inheriting everything from ProviderService; credentials go to
 * /pianovx/auth/signin on the configured host.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class PianoVxService extends ProviderService {

    public PianoVxService(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/pianovx/auth/signin", data, storage, clock, network);
    }
}
