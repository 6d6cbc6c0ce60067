/*
 * Provider config whose data holds only the URL and login validity.
 */
package com.obdaro.paywall.support.tncms;

import com.obdaro.paywall.support.ProviderConfig;
import com.obdaro.paywall.support.ProviderData;

public class TownNewsConfig extends ProviderConfig<ProviderData> {
}
