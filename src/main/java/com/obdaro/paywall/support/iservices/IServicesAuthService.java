/*
 * Provider sign-in whose behaviour all comes from ProviderService, posting to
 * /iservices/auth/signin on the configured host.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class IServicesAuthService extends ProviderService {

    public IServicesAuthService(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/iservices/auth/signin", data, storage, clock, network);
    }
}
