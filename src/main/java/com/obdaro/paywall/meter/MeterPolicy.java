/*
 * Holds the meter's item limit and period length, set through a builder; the fields are
 * package-private so the meter reads them directly.
 */
package com.obdaro.paywall.meter;

/** The config's "policy": {"meterArticleCount": 5, "meterPeriodInDays": 30}. */
public class MeterPolicy {

    /** A limit no reader reaches, so it never denies. */
    public static final MeterPolicy UNLIMITED_POLICY =
            newBuilder().meterArticleCount(Integer.MAX_VALUE).meterPeriodInDays(1).build();

    /**
     * Both are 0 if never set: a limit of 0 denies every new item, and a period of 0 days resets
     * the meter on every status check.
     */
    int meterArticleCount;
    int meterPeriodInDays;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final MeterPolicy policy = new MeterPolicy();

        public Builder meterArticleCount(int count) {
            policy.meterArticleCount = count;
            return this;
        }

        public Builder meterPeriodInDays(int days) {
            policy.meterPeriodInDays = days;
            return this;
        }

        public MeterPolicy build() {
            return policy;
        }
    }
}
