/*
 * Sends analytics events to ErrorReporter.logEvent as a Bundle of string parameters, prints them
 * when debug logging is on, and then passes the event name to an optional diagnostic listener. The
 * JSON-string and single key/value overloads both build a map and hand it to the map overload.
 * onEventValue adds an "x_value" entry first. Parameter values longer than 100 characters are cut
 * to 100 before logging. init sets up the product type and network monitor, which this class's
 * event methods do not call.
 */
package co.mellevel.lib.stat;

import diag.EventDiagListener;

import analytics.ErrorReporter;
import app.network.NetworkTypeMonitor;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class StatAgent {

    private static final String TAG = "StatAgent";

    /**
     * Volatile so that a listener set on one thread is seen by events logged on another; null
     * turns off forwarding.
     */
    private static volatile EventDiagListener sEventDiagListener;

    public static void init(Context context) {
        ProductTypeManager.init(context);
        NetworkTypeMonitor.init(context);
    }

    @SuppressLint("MissingPermission")
    public static void onEvent(Context context, String event) {
        // No parameters are sent for this overload, and the debug printout shows only the event
        // name.
        Bundle params = null;
        ErrorReporter.getInstance().logEvent(context, event, params);
        printEventDetails(event, null);
        // The listener is skipped when context is null, because it needs the application context.
        if (sEventDiagListener != null && context != null) {
            sEventDiagListener.onEventDiag(context.getApplicationContext(), event);
        }
    }

    @SuppressLint("MissingPermission")
    public static void onEventValue(Context context, String event, Map<String, String> params, int value) {
        // Writes into the caller's map, so params must be non-null and mutable. An existing
        // "x_value" key is overwritten, so a value of 5 stores "x_value"="5".
        params.put("x_value", String.valueOf(value));

        Bundle b = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String innerValue = entry.getValue();
            // A 150-character value keeps only its first 100 characters and logs an error. Null
            // values are put into the Bundle as null.
            if (innerValue != null && innerValue.length() > 100) {
                innerValue = innerValue.substring(0, 100);
                Logger.error(TAG, "‼️param value too long!!!");
            }
            b.putString(entry.getKey(), innerValue);
        }
        ErrorReporter.getInstance().logEvent(context, event, b);
        // The printout uses the original map, so it shows the full values rather than the
        // truncated ones.
        printEventDetails(event, params);

        if (sEventDiagListener != null && context != null) {
            sEventDiagListener.onEventDiag(context.getApplicationContext(), event);
        }
    }

    private static void printEventDetails(String event, Map<String, String> params) {
        // The string is built only when debug logging is enabled, in the form "event
        // k1=v1\tk2=v2\t".
        if (Logger.isLoggable(Log.DEBUG)) {
            StringBuilder builder = new StringBuilder();
            builder.append(event).append("  ");
            if (params != null && !params.isEmpty()) {
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    builder.append(entry.getKey()).append("=").append(entry.getValue()).append("\t");
                }
            }
            Log.v(TAG, builder.toString());
            // The same text also goes through Logger when verbose logging is switched on.
            if (Logger.verboseLogging) {
                Logger.log(Log.VERBOSE, TAG, builder.toString());
            }
        }
    }

    public static void setEventDiagLisenter(EventDiagListener listener) {
        sEventDiagListener = listener;
    }

    public static void onEvent(Context context, String event, String params) {
        // A null or empty params string logs nothing at all: no event, no printout, no listener
        // call.
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject jObj = new JSONObject(params);
                Map<String, String> map = new HashMap<>(8);
                Iterator<String> iterator = jObj.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    // optString turns non-string JSON values into text, so {"n":3} becomes
                    // "n"="3".
                    map.put(key, jObj.optString(key));
                }
                onEvent(context, event, map);
            } catch (JSONException e) {
                // Malformed JSON drops the event entirely; only this error is logged.
                Logger.error(TAG, "‼️invalid params, need json format");
            }
        }
    }

    public static void onEvent(Context context, String event, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        onEvent(context, event, map);
    }

    @SuppressLint("MissingPermission")
    public static void onEvent(Context context, String event, Map<String, String> params) {
        Bundle b = new Bundle();
        // params must be non-null; an empty map still logs the event with an empty Bundle.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String innerValue = entry.getValue();
            if (innerValue != null && innerValue.length() > 100) {
                innerValue = innerValue.substring(0, 100);
                Logger.error(TAG, "‼️param value too long!!!");
            }
            b.putString(entry.getKey(), innerValue);
        }
        ErrorReporter.getInstance().logEvent(context, event, b);
        printEventDetails(event, params);

        if (sEventDiagListener != null && context != null) {
            sEventDiagListener.onEventDiag(context.getApplicationContext(), event);
        }
    }
}
