/*
 * Provider sign-in inheriting everything from ProviderService; credentials go to /mg2/auth/signin
 * on the configured host.
 */
package com.obdaro.paywall.support.mg2;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class Mg2Service extends ProviderService {

    public Mg2Service(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/mg2/auth/signin", data, storage, clock, network);
    }
}
