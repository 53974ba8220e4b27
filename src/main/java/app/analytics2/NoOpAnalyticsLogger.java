package app.analytics2;

import logging.AppLogger;

import android.os.Bundle;

/**
 * Analytics logger used when Firebase Analytics is unavailable; it only notes that the event was skipped
 */
public class NoOpAnalyticsLogger implements AnalyticsEventSink
{

    @Override
    public void logEvent(String name, Bundle args)
    {
        // The name and arguments are ignored. Each call writes one info line and nothing else.
        AppLogger.getInstance().info("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }

}
