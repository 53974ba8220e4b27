package purchase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.vpn.VpnSettings;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Purchases through PurchaseManager while the server has banned or warned in-app purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        VpnSettings.setIapBanned(activity, 0);
    }

    private final PurchaseListener listener = new PurchaseListener() {
        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onDismiss() {
            events.add("dismiss");
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            events.add("error " + errorCode + " " + errorMsg);
        }

        @Override
        public void onPurchase(PurchaseData purchase) {
            events.add("purchase");
        }
    };

    @Test
    public void aBannedPurchaseOnlyShowsTheBlockDialog() {
        VpnSettings.setIapBanned(activity, 1);

        PurchaseManager.getInstance().launchPurchase(activity, "sub_1_month_intro_2", listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_restricted_block), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("dismiss"), events);
    }

    @Test
    public void aWarnedPurchaseGoesToTheStoreOnlyOnUpgradeAndStaysUnpaid() {
        VpnSettings.setIapBanned(activity, 2);
        PurchaseManager.getInstance().init2(activity);

        PurchaseManager.getInstance().launchPurchase(activity, "sub_1_month_intro_2", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dismiss"), events);

        PurchaseManager.getInstance().launchPurchase(activity, "sub_1_month_intro_2", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertTrue(events.get(1), events.get(1).startsWith("error"));
    }
}
