/*
 * Tracks the item IDs read in the current period against the policy's limit. Every request goes
 * through getStatus, which first clears the items once the period has elapsed, so expiry is
 * checked before counting. A repeat read of a counted item is allowed and counts once; a new item
 * is allowed only while the count is below the limit. Reset, status and requests are synchronized.
 */
package com.obdaro.paywall.meter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Clock;

/**
 * Counts the distinct items read in a period that starts with the first item counted. Saved as
 * JSON without its clock and policy, which the owner attaches again after a restore.
 */
public class PaywallMeter {

    private transient Clock clock;
    private transient MeterPolicy policy;
    private Set<String> items = new HashSet<>();
    private long periodStartMillis;
    /**
     * Epoch seconds of the last reset or newly counted item.
     */
    private long lastWriteTimeSeconds;

    public PaywallMeter(MeterPolicy policy, Clock clock) {
        this.policy = policy;
        this.clock = clock;
    }

    public void attachToClock(Clock clock) {
        this.clock = clock;
    }

    public void setPolicy(MeterPolicy policy) {
        this.policy = policy;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }

    public long getLastWriteTimeSeconds() {
        return lastWriteTimeSeconds;
    }

    public synchronized void resetMeter() {
        items = new HashSet<>();
        periodStartMillis = clock.millis();
        lastWriteTimeSeconds = clock.instant().getEpochSecond();
    }

    public synchronized MeterStatus getStatus() {
        // items is null if the meter was restored without that field. With a 30-day period, a
        // check 30 days or more after the start clears the items.
        if (items == null || clock.millis() - periodStartMillis >= TimeUnit.DAYS.toMillis(policy.meterPeriodInDays)) {
            resetMeter();
        }
        return new MeterStatus(items.size(), policy.meterArticleCount);
    }

    public synchronized MeterResponse requestItemAccess(String itemId) {
        int count = getStatus().getCount();
        if (items.contains(itemId)) {
            return new MeterResponse(true, false, getStatus());
        }
        if (count >= policy.meterArticleCount) {
            return new MeterResponse(false, false, getStatus());
        }
        // The first item of an empty period restarts the period's clock, so the period begins at
        // the first read rather than at the last reset.
        if (count == 0) {
            periodStartMillis = clock.millis();
        }
        items.add(itemId);
        lastWriteTimeSeconds = clock.instant().getEpochSecond();
        return new MeterResponse(true, true, getStatus());
    }
}
