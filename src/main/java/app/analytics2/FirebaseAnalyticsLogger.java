package app.analytics2;

import connector.AnalyticsConnector;

import android.os.Bundle;

public class FirebaseAnalyticsLogger implements AnalyticsEventSink
{
    private final AnalyticsConnector analyticsConnector;

    public FirebaseAnalyticsLogger(AnalyticsConnector analyticsConnector)
    {
        this.analyticsConnector = analyticsConnector;
    }

    /**
     * Logs the event through the analytics connector with the "clx" origin.
     *
     * @param name name of the event
     * @param args arguments of the event
     */
    @Override
    public void logEvent(String name, Bundle args)
    {
        // Every event goes out under the fixed origin "clx", with its name and bundle passed
        // through unchanged.
        analyticsConnector.logEvent("clx", name, args);
    }

}
