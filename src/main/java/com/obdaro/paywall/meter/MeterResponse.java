/*
 * Result of one meter check: whether access is granted, whether the check counted a new item, and
 * the meter status afterwards; only the meter package can construct one.
 */
package com.obdaro.paywall.meter;

public class MeterResponse {
    private final boolean allowed;
    private final boolean decremented;
    private final MeterStatus status;

    MeterResponse(boolean allowed, boolean decremented, MeterStatus status) {
        this.allowed = allowed;
        this.decremented = decremented;
        this.status = status;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /** True when the request used up one of the period's items. */
    public boolean wasDecremented() {
        return decremented;
    }

    public MeterStatus getStatus() {
        return status;
    }
}
