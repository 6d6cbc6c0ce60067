package com.newscycle.android.mln.views.utils;

import com.google.android.material.snackbar.Snackbar;

/** Shows messages through one snackbar, so a new message replaces the one showing. */
public class SnackbarManager {

    private final Snackbar snackbar;

    public SnackbarManager(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public void show(CharSequence message) {
        // Reuses the one snackbar, so only one message is ever on screen.
        snackbar.setText(message);
        snackbar.show();
    }

    public void dismiss() {
        snackbar.dismiss();
    }
}
