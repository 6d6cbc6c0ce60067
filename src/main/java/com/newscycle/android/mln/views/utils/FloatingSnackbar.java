/*
 * Shows a message in a text view and hides it again after durationMs, by posting a hide runnable
 * on the view itself.
 */
package com.newscycle.android.mln.views.utils;

import android.view.View;
import android.widget.TextView;

/** A message bar over the content that hides itself after a while; a tap runs its action. */
public class FloatingSnackbar {

    private final TextView view;
    private final long durationMs;
    /**
     * One runnable instance, so removeCallbacks can find and cancel what was posted earlier.
     */
    private final Runnable hider = this::hide;

    public FloatingSnackbar(TextView view, long durationMs, View.OnClickListener onClick) {
        this.view = view;
        this.durationMs = durationMs;
        view.setOnClickListener(onClick);
        // Starts hidden until the first show.
        view.setVisibility(View.GONE);
    }

    public void setColor(int textColor, int backgroundColor) {
        view.setTextColor(textColor);
        view.setBackgroundColor(backgroundColor);
    }

    public void show(CharSequence message) {
        view.setText(message);
        view.setVisibility(View.VISIBLE);
        // Cancelling before posting restarts the timer, so a new message gets the full duration.
        view.removeCallbacks(hider);
        view.postDelayed(hider, durationMs);
    }

    public void hide() {
        view.removeCallbacks(hider);
        view.setVisibility(View.GONE);
    }
}
