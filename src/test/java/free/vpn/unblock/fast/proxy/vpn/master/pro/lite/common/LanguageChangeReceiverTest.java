package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.vpn.VpnHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageChangeReceiverTest {

    /** The system's locale-change broadcast, through the manifest receiver, renames the countries. */
    @Test
    public void localeChangeRenamesCountries() {
        Application app = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            VpnHelper.initCountryNames();
            VpnServer server = new VpnServer("DE");
            VpnAgent.getInstance(app).setSelectedServer(server);
            assertEquals("Germany", server.country);

            Locale.setDefault(Locale.GERMANY);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Deutschland", server.country);
            assertEquals("Frankreich", VpnHelper.getCountryName("FR"));
        } finally {
            VpnAgent.getInstance(app).setSelectedServer(null);
            Locale.setDefault(before);
            VpnHelper.initCountryNames();
        }
    }
}
