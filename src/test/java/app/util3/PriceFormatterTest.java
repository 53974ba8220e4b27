package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import purchase2.ProductDetail;

/**
 * Per-period prices the paywall shows next to a store product.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceFormatterTest {

    private static ProductDetail product(String price, long micros, String period) throws Exception {
        return new ProductDetail(new SkuDetails(new JSONObject()
                .put("productId", "sub")
                .put("type", "subs")
                .put("price", price)
                .put("price_amount_micros", micros)
                .put("price_currency_code", "USD")
                .put("subscriptionPeriod", period)
                .toString()));
    }

    @Test
    public void dailyPriceIsTheYearlyTotalOver365() throws Exception {
        assertEquals("$0.10", PriceFormatter.dailyPrice(product("$36.50", 36500000L, "P1Y")));
        // 5.99 a month is 71.88 a year, 0.197 a day.
        assertEquals("$0.20", PriceFormatter.dailyPrice(product("$5.99", 5990000L, "P1M")));
    }

    @Test
    public void monthlyAndWeeklyPricesComeFromTheSameYearlyTotal() throws Exception {
        assertEquals("$3.04", PriceFormatter.monthlyPrice(product("$36.50", 36500000L, "P1Y")));
        assertEquals("$0.70", PriceFormatter.weeklyPrice(product("$36.50", 36500000L, "P1Y")));
    }

    @Test
    public void anUnknownPeriodGivesNoPrice() throws Exception {
        assertNull(PriceFormatter.dailyPrice(product("$9.99", 9990000L, "P5D")));
    }
}
