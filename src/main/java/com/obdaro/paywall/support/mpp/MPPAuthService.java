/*
 * Provider sign-in inheriting everything from ProviderService; credentials go to /mpp/auth/signin
 * on the configured host.
 */
package com.obdaro.paywall.support.mpp;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class MPPAuthService extends ProviderService {

    public MPPAuthService(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/mpp/auth/signin", data, storage, clock, network);
    }
}
