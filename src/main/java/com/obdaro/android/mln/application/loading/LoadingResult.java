package com.obdaro.android.mln.application.loading;

import java.util.Locale;

/** What one loader produced; applied to the loading screen on the main thread. */
public class LoadingResult {

    public interface Applier {
        void applyLoadingResult(AppLoadingActivity activity);
    }

    private final String tag;
    private final long startMs;
    private final Applier applier;

    /** startMs: the loading stopwatch when the loader started. */
    public LoadingResult(String tag, long startMs, Applier applier) {
        this.tag = tag;
        this.startMs = startMs;
        this.applier = applier;
    }

    public void applyResult(AppLoadingActivity activity) {
        applier.applyLoadingResult(activity);
    }

    public String getCompletionMessage(long elapsedMs) {
        // For example, with tag "X", start 120 and elapsed 470 this gives "X loaded in 350 ms";
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s loaded in %d ms", tag, elapsedMs - startMs);
    }
}
