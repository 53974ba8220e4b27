/*
 * Reports proxy photo analysis, renewal and proxy-to-server outcomes as analytics events through
 * StatAgent, and mirrors each one to the info log under DNSG-StatC. Every event carries a source
 * parameter produced by extractHost, while the analysis-fail and proxy-to-server events also carry
 * a reason. The Application given at construction is held and passed as the context for each
 * event.
 */
package co.mellevel.lib.serverguard;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import app.util.Logger;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

class ProxyPhotoStats {
    private final Application application;

    ProxyPhotoStats(Application application) {
        this.application = application;
    }

    // Long URLs are reported by their host only
    private String extractHost(String photoUrl) {
        // Null, empty and under-100-character URLs pass through unchanged; a 150-character link
        // becomes just its host, or null if parsing throws or finds no host.
        if (TextUtils.isEmpty(photoUrl) || photoUrl.length() < 100) return photoUrl;
        String host = null;
        try {
            host = Uri.parse(photoUrl).getHost();
        } catch (Throwable ignored) {
        }
        return host;
    }

    /**
     * Reason and source go into one map because this event has two parameters; the log line keeps
     * the full URL while the event gets the shortened source.
     */
    void reportAnalysisFail(String photoUrl, String failReason) {
        Map<String, String> params = new HashMap<>();
        params.put("reason", failReason);
        params.put("source", extractHost(photoUrl));
        StatAgent.onEvent(application, "proxy_photo_analysis_fail", params);

        Logger.info("DNSG-StatC", "proxy_photo_analysis_fail: %s, %s", photoUrl, failReason);
    }

    void reportAnalysisStart(String photoUrl) {
        StatAgent.onEvent(application, "proxy_photo_analysis_start", "source", extractHost(photoUrl));

        Logger.info("DNSG-StatC", "proxy_photo_analysis_start: %s", photoUrl);
    }

    void reportAnalysisSuccess(String photoUrl) {
        StatAgent.onEvent(application, "proxy_photo_analysis_succ", "source", extractHost(photoUrl));

        Logger.info("DNSG-StatC", "proxy_photo_analysis_succ: %s", photoUrl);
    }

    void reportRenewFail(String photoUrl) {
        StatAgent.onEvent(application, "proxy_photo_renew_fail", "source", extractHost(photoUrl));

        Logger.info("DNSG-StatC", "proxy_photo_renew_fail: %s", photoUrl);
    }

    void reportRenewStart(String photoUrl) {
        StatAgent.onEvent(application, "proxy_photo_renew_start", "source", extractHost(photoUrl));

        Logger.info("DNSG-StatC", "proxy_photo_renew_start: %s", photoUrl);
    }

    void reportRenewSuccess(String photoUrl) {
        StatAgent.onEvent(application, "proxy_photo_renew_succ", "source", extractHost(photoUrl));

        Logger.info("DNSG-StatC", "proxy_photo_renew_succ: %s", photoUrl);
    }

    /**
     * Arguments come reason first, then URL, the reverse of reportAnalysisFail, though both build
     * the same two-key map.
     */
    void reportProxyToServer(String reason, String photoUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("reason", reason);
        params.put("source", extractHost(photoUrl));
        StatAgent.onEvent(application, "proxy_to_server", params);

        Logger.info("DNSG-StatC", "proxy_to_server: %s, %s", reason, photoUrl);
    }
}
