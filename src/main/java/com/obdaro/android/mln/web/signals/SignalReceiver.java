package com.obdaro.android.mln.web.signals;

/** Receives the signals a page sends (see MLNSignalExtension). */
public interface SignalReceiver {
    void onOpenSignal(OpenSignal signal);

    void onNavigationSignal(NavigationSignal signal);

    void onAppEventSignal(AppEventSignal signal);

    void onReadySignal();

    /**
     * This is the new height of the page's container, in pixels.
     */
    void onHeightChangeSignal(float newContainerHeightPx);
}
