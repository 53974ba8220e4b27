/*
 * Holds a single app-wide settings listener and reads the country and trust-user-certificate
 * values from the default SharedPreferences, with keys taken from string resources; the settings
 * fragment notifies that listener when these options change.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.network.StringIds
import settings.SettingsListener

object ConfigStore  {
    var callback: SettingsListener? = null
        private set

    fun registerCallback(callback: SettingsListener) {
        this.callback = callback
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getCountry(context: Context): String? {
        // Returns an empty string when no country has been saved.
        return getPreferences(context).getString(context.getString(StringIds.key_country), "")
    }

    fun isTrustUserCert(context: Context): Boolean {
        return getPreferences(context).getBoolean(context.getString(StringIds.key_trust_user_cert), false)
    }
}
