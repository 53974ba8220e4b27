// Stand-in for Google User Messaging Platform (UMP, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** No consent region here: an update answers "not required" and the form is never needed. */
public final class UserMessagingPlatform {
    private static ConsentInformation info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new ConsentInformation() {
                private int status = ConsentStatus.UNKNOWN;

                @Override
                public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        status = ConsentStatus.NOT_REQUIRED;
                        success.onConsentInfoUpdateSuccess();
                    });
                }

                @Override
                public int getConsentStatus() {
                    return status;
                }

                @Override
                public boolean canRequestAds() {
                    return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
                }

                @Override
                public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                    return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                }
            };
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
