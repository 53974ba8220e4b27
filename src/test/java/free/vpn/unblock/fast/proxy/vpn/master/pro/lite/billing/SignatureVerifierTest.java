package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store-signature check the premium screen's billing agent applies to every purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"sub_1_month_intro_2\",\"purchaseState\":0}";

    @Test
    public void theAppsPlaceholderKeyAcceptsNoPurchase() {
        assertThrows(IOException.class, () -> SignatureVerifier.verify("YOUR_BASE64_PUBLIC_KEY", PURCHASE, "c2lnbmF0dXJl"));
    }

    @Test
    public void onlyDataSignedWithTheKeysPairPasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(PURCHASE.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(key, PURCHASE, signature));
        assertFalse(SignatureVerifier.verify(key, PURCHASE.replace("sub_1_month", "sub_1_year"), signature));
        assertFalse(SignatureVerifier.verify(key, PURCHASE, ""));
    }
}
