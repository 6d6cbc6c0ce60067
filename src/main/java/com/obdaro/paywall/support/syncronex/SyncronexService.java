/*
 * Provider sign-in whose behaviour all comes from ProviderService, posting to
 * /syncronex/auth/signin on the configured host.
 */
package com.obdaro.paywall.support.syncronex;

import com.obdaro.paywall.support.ProviderData;
import com.obdaro.paywall.support.ProviderService;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

public class SyncronexService extends ProviderService {

    public SyncronexService(ProviderData data, File storage, Clock clock, OkHttpClient network) {
        super("/syncronex/auth/signin", data, storage, clock, network);
    }
}
