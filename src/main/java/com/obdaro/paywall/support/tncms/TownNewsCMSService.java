/*
 * Provider sign-in whose behaviour all comes from ProviderService, posting to
 * /townnews/auth/signin on the configured host.
 */
package com.obdaro.paywall.support.tncms;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class TownNewsCMSService extends ProviderService {

    public TownNewsCMSService(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/townnews/auth/signin", data, storage, clock, network);
    }
}
