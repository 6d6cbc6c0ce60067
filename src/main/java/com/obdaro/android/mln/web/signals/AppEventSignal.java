package com.obdaro.android.mln.web.signals;

/** A named event a page reports to the app. */
public class AppEventSignal {
    /**
     * Carries only the name; nothing here checks it for null.
     */
    private final String name;

    public AppEventSignal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
