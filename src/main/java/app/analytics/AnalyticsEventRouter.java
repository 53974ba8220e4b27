/*
 * Logs every analytics SDK event, then forwards each event that carries a "name" string to one of
 * two breadcrumb listeners set through the setters. The event's "params" bundle picks the target:
 * an "_o" value of "clx" goes to the clx listener, and anything else goes to the default one.
 */
package app.analytics;

import app.analytics.sdk.AnalyticsSdk;

import app.analytics2.BreadcrumbEventListener;

import app.log.AppLogger;

import android.os.Bundle;

import java.util.Locale;

class AnalyticsEventRouter implements AnalyticsSdk.Listener {

    private BreadcrumbEventListener clxListener;
    private BreadcrumbEventListener defaultListener;

    public void setClxListener(BreadcrumbEventListener listener) {
        clxListener = listener;
    }

    public void setDefaultListener(BreadcrumbEventListener listener) {
        defaultListener = listener;
    }

    @Override
    public void onAnalyticsEvent(int source, Bundle eventBundle) {
        AppLogger.instance().info(String.format(
                        Locale.US, "Analytics listener received message. ID: %d, Extras: %s",
                        source, eventBundle
                )
        );
        // A null bundle, or one without a "name", is logged above and then dropped.
        if (eventBundle != null) {
            final String eventName = eventBundle.getString("name");
            if (eventName != null) {
                Bundle payload = eventBundle.getBundle("params");
                // Missing params become an empty bundle, so routeEvent can read "_o" without a
                // null check and listeners always get a non-null payload.
                if (payload == null) {
                    payload = new Bundle();
                }
                routeEvent(eventName, payload);
            }
        }
    }

    private static void dispatch(BreadcrumbEventListener listener, String eventName, Bundle payload) {
        // An unset target listener silently drops the event.
        if (listener == null) {
            return;
        }
        listener.onEvent(eventName, payload);
    }

    private void routeEvent(String eventName, Bundle payload) {
        boolean isClxEvent = "clx".equals(payload.getString("_o"));
        BreadcrumbEventListener target = isClxEvent ? clxListener : defaultListener;
        dispatch(target, eventName, payload);
    }
}
