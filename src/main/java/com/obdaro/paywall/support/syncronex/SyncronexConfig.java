/*
 * Provider config whose data holds only the URL and login validity.
 */
package com.obdaro.paywall.support.syncronex;

import com.obdaro.paywall.support.ProviderConfig;
import com.obdaro.paywall.support.ProviderData;

public class SyncronexConfig extends ProviderConfig<ProviderData> {
}
