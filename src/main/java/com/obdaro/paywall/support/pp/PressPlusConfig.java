/*
 * Provider config whose data is ConfigData, adding three identifiers to the base fields.
 */
package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.support.ProviderConfig;

public class PressPlusConfig extends ProviderConfig<ConfigData> {
}
