package com.obdaro.android.mln.session.events;

/**
 * Something recorded in the session; each recorder acts on the kinds (interfaces) it knows.
 */
public interface Event {
}
