/*
 * Holds one session's id, start and end times, location and closed flag, and Gson turns it into
 * JSON and back. getNewSessionInfo starts a session and nests the previous one as lastSession,
 * after closing it and dropping its own link, so the chain is at most two deep.
 * getExistingMostRecentSession scans the sessions directory, keeps the newest readable file and
 * deletes every other one. getSessionInfoFile derives the path from the session id, but this class
 * does not write it.
 */
package com.obdaro.android.mln.session;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.UUID;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

/**
 * One session's times and place, stored as JSON in its own file under files/sessions; the
 * session it followed is kept inside it, without its own predecessor.
 */
public class SessionInfo implements ReadableSessionInfo {
    private static final String SESSION_DIR = "sessions";

    @Expose
    private String sessionId;
    @Expose
    private long startTime;
    /**
     * volatile makes each write from updateEndTime visible to readers on other threads; it does
     * not make read-then-write steps atomic.
     */
    @Expose
    private volatile long endTime;
    @Expose
    private double latitude;
    @Expose
    private double longitude;
    @Expose
    private boolean closed;
    @Expose
    private SessionInfo lastSession;

    /**
     * Private, so that instances come only from getNewSessionInfo or from Gson, which reaches it
     * through reflection when parsing.
     */
    private SessionInfo() {
    }

    /**
     * Reads the stored session that started last, or null when none can be read; older files are
     * deleted.
     */
    public static SessionInfo getExistingMostRecentSession(Context context, Gson gson) {
        File[] files = new File(context.getFilesDir(), SESSION_DIR).listFiles();
        // listFiles returns null when the directory does not exist yet, e.g. before any session
        // file has been written.
        if (files == null) {
            return null;
        }
        SessionInfo newest = null;
        File newestFile = null;
        for (File file : files) {
            SessionInfo info = null;
            try {
                info = gson.fromJson(Files.asCharSource(file, Charsets.UTF_8).read(), SessionInfo.class);
            } catch (Exception e) {
                Timber.w(e, "Unreadable session file %s", file);
            }
            // Files that parse but lack a sessionId count as unreadable. On equal start times the
            // first file listed wins, since only a strictly later start replaces it.
            if (info != null && info.sessionId != null
                    && (newest == null || info.startTime > newest.startTime)) {
                newest = info;
                newestFile = file;
            }
        }
        // Keeps only the chosen file. With a.json (start 100), b.json (start 300) and an
        // unreadable c.json, only b.json survives. When nothing was readable, newestFile is null
        // and every file is deleted.
        for (File file : files) {
            if (!file.equals(newestFile)) {
                file.delete();
            }
        }
        return newest;
    }

    /**
     * A session starting now at the detected location; the previous one, if any, is closed and
     * becomes its last session.
     */
    public static SessionInfo getNewSessionInfo(Context context, Clock clock, SessionInfo previous) {
        SessionInfo info = new SessionInfo();
        info.sessionId = UUID.randomUUID().toString();
        info.startTime = clock.millis();
        // A new session has zero duration until updateEndTime moves endTime forward.
        info.endTime = info.startTime;
        Location location = MobileLocalNews.getDetectedLocation();
        // Without a detected location, latitude and longitude stay 0.0.
        if (location != null) {
            info.latitude = location.getLatitude();
            info.longitude = location.getLongitude();
        }
        if (previous != null) {
            // Changes the previous session in place: it is marked closed and loses its own
            // predecessor, which limits the nested JSON to one level.
            previous.closed = true;
            previous.lastSession = null;
            info.lastSession = previous;
        }
        return info;
    }

    public File getSessionInfoFile(Context context) {
        return new File(new File(context.getFilesDir(), SESSION_DIR), sessionId + ".json");
    }

    public void updateEndTime(Clock clock) {
        endTime = clock.millis();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ZonedDateTime getStartDate() {
        return toDate(startTime);
    }

    @Override
    public ZonedDateTime getEndDate() {
        return toDate(endTime);
    }

    @Override
    public Duration getDuration() {
        // Measured from the start to the last updateEndTime; this is negative if the clock went
        // backwards in between.
        return Duration.ofMillis(endTime - startTime);
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private static ZonedDateTime toDate(long millis) {
        // Uses the device's current default zone, so the same stored millis can show a different
        // local time after a zone change.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }
}
