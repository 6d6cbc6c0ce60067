/*
 * Provider config whose data holds only the URL and login validity.
 */
package com.obdaro.paywall.support.mg2;

import com.obdaro.paywall.support.ProviderConfig;
import com.obdaro.paywall.support.ProviderData;

public class Mg2Config extends ProviderConfig<ProviderData> {
}
