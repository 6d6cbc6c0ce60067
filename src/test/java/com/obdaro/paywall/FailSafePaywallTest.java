/*
 * Checks that FailSafePaywall turns a Paywall whose every call throws into the answers of a
 * disabled paywall.
 */
package com.obdaro.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class FailSafePaywallTest {

    @Test
    public void aFailingPaywallAnswersAsADisabledOne() {
        // A dynamic proxy makes every Paywall method throw without writing a whole implementation.
        Paywall broken = (Paywall) Proxy.newProxyInstance(Paywall.class.getClassLoader(),
                new Class<?>[]{Paywall.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("broken");
                });
        Paywall paywall = new FailSafePaywall(broken);

        assertFalse(paywall.getStatus().isPaywallEnabled());
        assertEquals(PaywallResponse.Result.ALLOWED, paywall.requestItemAccess("a").getRequestResult());
        assertFalse(paywall.getActiveUser().isPresent());
        // logout must return without throwing even though the wrapped call throws.
        paywall.logout();
    }
}
