/*
 * Builds a settings screen from a preference resource and wires each switch and field to a handler
 * once the view exists. The log and debug-config switches update Logger directly. Debug-config,
 * country and trust-certificate changes are also passed to ConfigStore.callback when a listener is
 * registered. The push-token entry is hidden on HMS devices; otherwise a Firebase token is fetched
 * asynchronously, cached in pushToken, and copied to the clipboard when the entry is tapped.
 * onAttach must run before onViewCreated, because the handlers read _context.
 */
package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.network.PreferenceIds
import app.network.StringIds
import app.util.DeviceInfo
import app.util.Logger
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import app.common.ToastHelper

class MultiToolSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Cached Firebase token, empty until a fetch succeeds; while it is empty, a tap starts a new
     * fetch instead of copying.
     */
    private var pushToken: String? = ""
    /**
     * Prevents overlapping token fetches; it is set just before the Firebase call and cleared in
     * the completion listener whatever the outcome.
     */
    private var tokenRequested = false
    /**
     * Set in onAttach and used for the DeviceInfo checks, the toasts and the clipboard.
     */
    private lateinit var _context: Context

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(PreferenceIds.preferences_multi_tool, rootKey)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this._context = context
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //APP Log
        findPreference<SwitchPreferenceCompat>(getString(StringIds.key_allow_log))!!.setOnPreferenceChangeListener { preference, o -> onAllowLogChanged(preference, o) }
        //Use debug config
        findPreference<SwitchPreferenceCompat>(getString(StringIds.key_use_debug_config))!!.setOnPreferenceChangeListener { preference, o -> onUseDebugConfigChanged(preference, o) }
        //Country
        setupCountryPreference()
        //Trust user certificate
        setupTrustUserCertPreference()

        // On non-HMS devices the fetch starts as soon as the view exists, so the token may be
        // ready before the entry is tapped.
        findPreference<Preference>(getString(StringIds.key_push_token))!!.run {
            if (DeviceInfo.isHmsService(_context)) {
                setVisible(false)

            } else {
                requestPushToken()
                setOnPreferenceClickListener { this@MultiToolSettingsFragment.onPushTokenClicked(it) }
            }
        }
    }

    private fun setupTrustUserCertPreference() {
        // The cast assumes this key is bound to a switch; any other preference type throws
        // ClassCastException.
        val switchPreference = findPreference<Preference>(getString(StringIds.key_trust_user_cert))!! as SwitchPreferenceCompat
        val proxyCert = DeviceInfo.getProxyUrl(_context)
        // With no proxy URL the option is forced off and disabled; otherwise the proxy is shown on
        // its own line above the existing summary.
        if (TextUtils.isEmpty(proxyCert)) {
            switchPreference.setChecked(false)
            switchPreference.setEnabled(false)
        } else {
            val message = "Now: $proxyCert\n${switchPreference.getSummary()}"

            switchPreference.setSummary(message)
            switchPreference.setEnabled(true)
       }
        // The proxy value is captured at setup, so the listener reports that value even if the
        // device proxy changes while the screen is open.
        switchPreference.setOnPreferenceChangeListener { preference, newValue -> onTrustUserCertChanged(proxyCert, preference, newValue) }
    }

    private fun onAllowLogChanged(preference: Preference?, newValue:Any?): Boolean {
        // On maps to Log.DEBUG and off maps to Log.ASSERT, the highest Android log priority.
        Logger.setLogLevel(if (newValue as Boolean) Log.DEBUG else Log.ASSERT)
        // Returning true lets the preference save the new value.
        return true
    }

    private fun onUseDebugConfigChanged(preference: Preference, newValue: Any?): Boolean {
        val on = newValue as Boolean
        Logger.debugConfig = on
        ConfigStore.callback?.onDebugConfigChanged(on)
        return true
    }

    private fun onTrustUserCertChanged(proxyCert: String?, preference: Preference?, newValue:Any?): Boolean {
        val on = newValue as Boolean
        // Turning the switch on reports the proxy captured at setup; turning it off reports an
        // empty string rather than null.
        ConfigStore.callback?.onHttpsProxyInfoChanged(if (on) proxyCert else "")
        return true
    }

    private fun setupCountryPreference() {
        val field = findPreference<Preference>(getString(StringIds.key_country))!! as EditTextPreference
        // The summary is rebuilt from the stored text each time it is shown.
        field.setSummaryProvider(Preference.SummaryProvider<Preference> { preference -> buildCountrySummary(preference as EditTextPreference) })
        field.setOnBindEditTextListener { editText: EditText -> applyCountryInputFilters(editText) }
        field.setOnPreferenceChangeListener { preference, newValue -> onCountryChanged(preference, newValue) }
    }

    private fun buildCountrySummary(preference: EditTextPreference): CharSequence {
        var country: String? = preference.text
        // Empty text is treated as null so that the summary shows UNSET; for example, a blank
        // entry gives "Now: UNSET".
        if (TextUtils.isEmpty(country)) {
            country = null
        }
        // A null Locale means String.format applies no localization, and trimIndent removes the
        // shared indentation so that the summary has two lines.
        return String.format(null, """
                Now: %s
                Please cold start App again
                """.trimIndent(), if (country == null) "UNSET" else country)
    }

    private fun applyCountryInputFilters(editText: EditText) {
        // Adds both filters after any the EditText already has. AllCaps upper-cases the input,
        // then LengthFilter caps it at two characters, so typing "usa" is stored as "US".
        var filters = editText.filters
        filters =
            filters.plus(InputFilter.AllCaps());
        editText.filters = filters
        filters = editText.filters
        filters =
            filters.plus(InputFilter.LengthFilter(2))
        editText.filters = filters
    }

    private fun onCountryChanged(preference: Preference?, newValue:Any?): Boolean {
        // The cast assumes the EditTextPreference delivers a String. The raw value goes to the
        // listener, and the preference saves it because true is returned.
        val value = newValue as String
        ConfigStore.callback?.onCountryChanged(value)
        return true
    }

    private fun requestPushToken() {
         // Returns early while a fetch is in progress. When Firebase is unavailable it also
         // returns, but without setting the flag, so a later call can try again.
         if (tokenRequested) {
             return
         }
        if (!DeviceInfo.hasFirebase(_context)) {
            ToastHelper.makeToast(_context, "Firebase block, get push Token SKIP", Toast.LENGTH_SHORT).show()
            return
        }

        tokenRequested = true
        // The listener clears tokenRequested first, so the next tap can retry after a failure; on
        // failure, pushToken keeps its previous value.
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task: Task<String?> ->
                tokenRequested = false
                var result: String
                if (task.isSuccessful) {
                    pushToken = task.result
                    result = "successful: $pushToken"
                } else {
                    ToastHelper.makeToast(_context, "Get Firebase push token failed\n" + task.exception?.message, Toast.LENGTH_SHORT).show()
                    result = "failed: ${task.exception?.message}"
                }
                Logger.debug("TAG_multi_tool", "Get Firebase push token $result")
            }
    }

    private fun onPushTokenClicked(preference: Preference?): Boolean {
        // On non-HMS devices without Firebase this only shows a warning; the method still goes on
        // to copy the token or fetch one.
        if (!DeviceInfo.isHmsService(_context)) {
            if (!DeviceInfo.hasFirebase(_context)) {
                ToastHelper.makeToast(_context, "Firebase Messaging block, reportFirebaseToken() SKIP", Toast.LENGTH_SHORT).show()
            }
        }
        if (TextUtils.isEmpty(pushToken)) {
            ToastHelper.makeToast(_context, "Getting, please wait...", Toast.LENGTH_SHORT).show()
            requestPushToken()
        } else {
            // Copies the cached token to the clipboard as plain text.
            val clipboardManager = _context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val mClipData = ClipData.newPlainText("text", pushToken)
            clipboardManager.setPrimaryClip(mClipData)
            // From API 33 the system shows its own confirmation when the clipboard changes, so the
            // toast appears only on lower API levels.
            if (Build.VERSION.SDK_INT < 33) {
                ToastHelper.makeToast(_context, "Push token copied", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

}
