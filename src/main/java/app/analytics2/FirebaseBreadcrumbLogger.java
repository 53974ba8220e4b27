package app.analytics2;

import logging.AppLogger;

import android.os.Bundle;

import breadcrumbs.AuthRequests;
import breadcrumbs.BreadcrumbsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Firebase Analytics events and hands them, encoded as JSON strings prefixed with
 * "$A$:", to the registered breadcrumb receiver.
 */
public class FirebaseBreadcrumbLogger implements BreadcrumbEventListener, BreadcrumbsListener
{
    /**
     * Null until registerReceiver is called, and onEvent drops events while it is null. A later
     * registration replaces the earlier receiver.
     */
    private AuthRequests receiver;

    /**
     * Performs the encoding of an analytics event into a string
     *
     * @param eventName name of the analytics event
     * @param args      arguments of the analytics event
     * @return resulting string
     */
    private static String eventToJson(String eventName, Bundle args) throws JSONException
    {
        // For example, event "purchase" with value=5 encodes as
        // {"name":"purchase","parameters":{"value":5}}. An empty bundle gives "parameters":{}.
        JSONObject result = new JSONObject();
        JSONObject parameters = new JSONObject();

        // Each value is stored as the bundle returns it. Keys come from a set, so no key is
        // written twice.
        for (String key : args.keySet()) {
            parameters.put(key, args.get(key));
        }

        result.put("name", eventName);
        result.put("parameters", parameters);
        return result.toString();
    }

    /**
     * Register the single receiver of breadcrumb entries.
     *
     * @param receiver the receiver of the breadcrumb entries
     */
    @Override
    public void registerReceiver(AuthRequests receiver)
    {
        this.receiver = receiver;
        AppLogger.getInstance().info("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    /**
     * Encodes an incoming Firebase event and passes it to the registered receiver, if any
     *
     * @param name name of the event
     * @param args args of the event
     */
    @Override
    public void onEvent(String name, Bundle args)
    {
        if (this.receiver != null) {
            try {
                // Every encoded event carries the "$A$:" prefix. The receiver gets one string per
                // event.
                this.receiver.record("$A$:" + eventToJson(name, args));
            } catch (JSONException e) {
                // The failure is logged and not rethrown, so that event never reaches the
                // receiver.
                AppLogger.getInstance().error("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
