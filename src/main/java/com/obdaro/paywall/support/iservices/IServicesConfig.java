/*
 * Provider config whose data holds only the URL and login validity.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.support.ProviderConfig;
import com.obdaro.paywall.support.ProviderData;

public class IServicesConfig extends ProviderConfig<ProviderData> {
}
