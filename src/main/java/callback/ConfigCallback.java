package callback;

import androidx.work.e_2;

/**
 * Callback that reports either a failure message or a successful result with its data.
 */
public interface ConfigCallback {
    /**
     * Called only when fetching succeeded; the version string identifies which template the
     * configs came from.
     */
    void onSuccess(String activeTemplateVersion, e_2 configs);

    /**
     * Called instead of onSuccess, never together with it for one request.
     */
    void onFailure(String message);
}
