/*
 * Runs the UMP consent flow from static state: requestConsentInfo fetches consent info, and
 * loadAndShow shows the form only once that info is ready and the status was REQUIRED. If
 * loadAndShow comes before the info is ready, it keeps the activity weakly and posts message 101
 * for 3000 ms later. A successful fetch posts 100, which cancels 101 and calls loadAndShow again
 * with the kept activity; if 101 fires first it clears the reference, so no retry happens. The
 * flags requesting, consentReady and showingForm stop duplicate fetches and forms, and each step
 * sends a StatAgent event with region, SIM country and network type.
 */
package app.ads;

import app.util.DeviceInfo;
import app.util.Logger;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import co.mellevel.lib.stat.StatAgent;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Ads ConsentManager.
 */
public abstract class ConsentManager {

    static WeakReference getActivityRef() {
        return activityRef;
    }

    static Handler getHandler() {
        return handler;
    }

    static void setActivityRef(WeakReference ref) {
        activityRef = ref;
    }

    private static ConsentRequestParameters buildConsentParams(Activity activity) {
        // Default request parameters; nothing is set on the builder.
        return new ConsentRequestParameters.Builder().build();
    }

    public static void loadAndShow(final Activity activity) {
        Logger.info(TAG, "loadAndShow: requested: " + consentReady
                + "\nrequesting: " + requesting
                + "\nconsentRequired: " + consentRequired);

        // Also covers a retry from message 100 whose weakly held activity was already collected.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        final Map<String, String> param = new HashMap<>(8, 1.0f);
        param.put("sim_country_code", DeviceInfo.getRegion(activity));
        param.put("device_country_code", DeviceInfo.getSimCountry(activity));
        param.put("network_type", DeviceInfo.getNetworkInfo(activity));

        // Starts a fetch only if none has finished or is running; requestConsentInfo checks the
        // same flags itself.
        if (!consentReady && !requesting) {
            // Update consent info first.
            requestConsentInfo(activity);
        }

        if (!consentReady) {
            // Retry once the request completes; give up after the timeout.
            activityRef = new WeakReference<>(activity);
            // Each call made while not ready replaces activityRef and queues another 3000 ms
            // timeout message 101.
            handler.sendEmptyMessageDelayed(101, 3000);
            return;
        }

        // consentRequired is true only for status REQUIRED, so OBTAINED, NOT_REQUIRED, UNKNOWN and
        // a failed fetch all end here.
        if (!consentRequired) {
            Logger.warn(TAG, "loadAndShow: consentRequired = false!");
            StatAgent.onEvent(activity, "consent_not_required", param);
            return;
        }

        if (loadBlocked) {
            Logger.warn(TAG, "loadAndShow: loadAndShow stop by barrier!");
            return;
        }

        Logger.warn(TAG, "loadAndShow: loadAndShowConsentFormIfRequired!");

        // showingForm is set before the UMP call and cleared in its callback, so calls made while
        // a form is pending log and return.
        if (showingForm) {
            Logger.error(TAG, "loadAndShow: loadAndShowConsentFormIfRequired called multi times!");
            return;
        }

        showingForm = true;
        StatAgent.onEvent(activity, "consent_load_and_show", param);
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                loadAndShowError -> {
                    Logger.info(TAG, "onConsentFormDismissed: ");
                    showingForm = false;
                    // consentInfo is non-null here: consentReady only turns true in the callbacks
                    // of requestConsentInfo, which assigns consentInfo first.
                    param.put("can_request_ad", String.valueOf(consentInfo.canRequestAds()));
                    if (loadAndShowError != null) {
                        // Consent gathering failed.
                        Logger.warn(
                                TAG,
                                String.format(
                                        "%d: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                        // The error details are added to the same map sent with the earlier
                        // consent_load_and_show event.
                        param.put("err_code", String.valueOf(loadAndShowError.getErrorCode()));
                        param.put("err_msg", loadAndShowError.getMessage());
                        StatAgent.onEvent(activity, "consent_load_and_show_fail", param);
                        return;
                    }

                    // Consent has been gathered.
                    StatAgent.onEvent(activity, "consent_load_and_show_succ", param);
                });
    }

    public static void requestConsentInfo(final Activity activity) {
        Logger.info(TAG, "requestConsentInfo: ");

        // consentReady stays true after the first fetch completes, so the info is fetched at most
        // once while the class stays loaded.
        if (activity == null || consentReady || requesting) {
            return;
        }

        final Map<String, String> param = new HashMap<>(8, 1.0f);
        param.put("sim_country_code", DeviceInfo.getRegion(activity));
        param.put("device_country_code", DeviceInfo.getSimCountry(activity));
        param.put("network_type", DeviceInfo.getNetworkInfo(activity));

        // Set before the asynchronous call so calls made meanwhile return at the guard above.
        requesting = true;
        if (consentInfo == null) {
            // Obtained once and reused by later calls and by the form callback.
            consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        }

        StatAgent.onEvent(activity, "consent_request", param);
        ConsentRequestParameters params = buildConsentParams(activity);
        consentInfo.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    Logger.info(TAG, "onConsentInfoUpdateSuccess:");
                    consentReady = true;
                    requesting = false;
                    int status = consentInfo.getConsentStatus();
                    param.put("consent_status", String.valueOf(status));
                    // The privacy-options requirement is reported only when consent is not
                    // required.
                    if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        param.put("option_required", consentInfo.getPrivacyOptionsRequirementStatus().name());
                    }

                    StatAgent.onEvent(activity, "consent_request_succ", param);
                    if (status == ConsentInformation.ConsentStatus.UNKNOWN) {
                        Logger.info(TAG, "onConsentInfoUpdateSuccess: Consent status is unknown.");
                    } else if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        Logger.info(TAG, "onConsentInfoUpdateSuccess: User consent not required.");
                    } else if (status == ConsentInformation.ConsentStatus.REQUIRED) {
                        Logger.info(TAG, "onConsentInfoUpdateSuccess: User consent required but not yet obtained.");
                    } else if (status == ConsentInformation.ConsentStatus.OBTAINED) {
                        Logger.info(TAG, "onConsentInfoUpdateSuccess: User consent obtained.");
                    }

                    // For example, OBTAINED leaves consentRequired false, so a later loadAndShow
                    // reports consent_not_required instead of showing a form.
                    consentRequired = status == ConsentInformation.ConsentStatus.REQUIRED;
                    // Message 100 triggers the retry of a loadAndShow call made before the info
                    // was ready.
                    handler.sendEmptyMessage(100);
                },
                requestConsentError -> {
                    // Consent info request failed.
                    Logger.warn(TAG,
                            "onConsentInfoUpdateFailure: " + String.format(
                                    "%d: %s",
                                    requestConsentError.getErrorCode(),
                                    requestConsentError.getMessage()));
                    param.put("err_code", String.valueOf(requestConsentError.getErrorCode()));
                    param.put("err_msg", requestConsentError.getMessage());
                    StatAgent.onEvent(activity, "consent_request_fail", param);
                    // A failure also marks the info ready but posts no 100, so a waiting
                    // loadAndShow is not retried, and later calls find consentRequired still
                    // false.
                    consentReady = true;
                    requesting = false;
                });
    }

    private static final Handler handler;

    private static WeakReference activityRef;
    private static ConsentInformation consentInfo;

    /**
     * True if load/show is called also once, false else.
     */
    private static boolean showingForm;

    /**
     * True if async request completed.
     */
    private static boolean consentReady;

    /**
     * True if requesting consent info now.
     */
    private static boolean requesting;

    /**
     * True if load/show is stopped by a barrier.
     */
    private static boolean loadBlocked;

    /**
     * True if consent is required but not yet obtained.
     */
    private static boolean consentRequired;

    private static final String TAG = "";

    static {
        // Bound to the main looper, so timeouts and retried loadAndShow calls run on the UI thread
        // wherever the UMP callback posted from.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger.info(TAG, "handleMessage: " + msg.what);
                // 101 is the 3000 ms timeout: dropping the activity means a later 100 finds no
                // reference and retries nothing.
                if (msg.what == 101) {
                    setActivityRef(null);
                } else if (msg.what == 100) {
                    Handler messageTarget = getHandler();
                    // Cancels pending timeouts so they cannot clear the reference after this
                    // retry.
                    messageTarget.removeMessages(101);

                    if (getActivityRef() != null) {
                        // get() may return null if the activity was collected; loadAndShow then
                        // returns at its null check.
                        loadAndShow((Activity) getActivityRef().get());
                    }
                }
            }
        };
    }
}
