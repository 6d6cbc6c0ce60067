/*
 * Checks that buses fetched by the same name deliver to each other's subscribers, that a bus with
 * another name does not, and that an event sent before subscribing is not replayed.
 */
package com.obdaro.android.tools.rx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RxBusTest {

    @Test
    public void busesOfOneNameShareEventsSentAfterSubscribing() {
        List<String> received = new ArrayList<>();
        RxBus<String> sender = RxBus.publishBus("RxBusTest.a");
        sender.send("early");
        RxBus.<String>publishBus("RxBusTest.a").asObservable().subscribe(received::add);
        RxBus.<String>publishBus("RxBusTest.b").send("elsewhere");
        sender.send("one");
        sender.send("two");

        assertEquals(Arrays.asList("one", "two"), received);
    }
}
