/*
 * Keeps one app-wide Google Analytics tracker, built lazily from the tracking id string resource.
 */
package com.gpaddy;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.steam.mastercleaner.R;

public class PaddyApplication extends Application {
    private Tracker tracker;

    // One Google Analytics tracker for the whole app, made on first use.
    public synchronized Tracker getTracker() {
        // The method is synchronized, so concurrent first calls share a single tracker instead of
        // each making one.
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        return tracker;
    }
}
