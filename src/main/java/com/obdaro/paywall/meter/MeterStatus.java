package com.obdaro.paywall.meter;

/** Items counted in the current period, and the policy's limit. */
public class MeterStatus {
    private final int count;
    private final int limit;

    /**
     * Unchecked: after setPolicy lowers the limit, count can exceed it.
     */
    public MeterStatus(int count, int limit) {
        this.count = count;
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }
}
