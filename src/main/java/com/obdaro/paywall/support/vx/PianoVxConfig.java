/*
 * Provider config whose data holds only the URL and login validity.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.support.ProviderConfig;
import com.obdaro.paywall.support.ProviderData;

public class PianoVxConfig extends ProviderConfig<ProviderData> {
}
