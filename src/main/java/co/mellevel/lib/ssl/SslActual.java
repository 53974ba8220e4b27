/*
 * Exposes static hooks, kept from removal by code shrinking through @Keep, that look up remote
 * config strings and read certificate text from assets, plus one native method.
 */
package co.mellevel.lib.ssl;

import app.config.RemoteConfigManager;

import app.vpn.VpnHelper;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class SslActual {
    private static final String DEFAULT_CERT_NAME = "b1bbceaffd6c52a2";

    public static String getConfigString(String key, boolean forceUpdate) {
        return RemoteConfigManager.getInstance().getOnlineConfig(key, forceUpdate);
    }

    public static String getHttpsCertContent(Context context, String certName) {
        // A null or empty certName falls back to the default asset name before the asset is read.
        if (TextUtils.isEmpty(certName)) certName = DEFAULT_CERT_NAME;
        return VpnHelper.readAssetText(context, certName);
    }

    public static native void testActualMethods();
}
