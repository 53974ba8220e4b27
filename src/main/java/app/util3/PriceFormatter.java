/*
 * Turns a product's billed price into per-month, per-week or per-day price strings. periodToMonths
 * scales the price in micros up to a yearly amount based on the ISO-8601 billing period.
 * formatPrice then divides that yearly amount with a PeriodDivider lambda, and formatAmount
 * prefixes the currency symbol taken from the product's formatted price string.
 */
package app.util3;

import android.text.TextUtils;
import purchase2.ProductDetail;
import java.util.Locale;

public abstract class PriceFormatter {

    private interface PeriodDivider {
        long divide(long priceAmountMicros);
    }

    public static String monthlyPrice(ProductDetail productDetail) {
        // Yearly micros divided by 12; e.g. a P1M product at 4,990,000 micros becomes 59,880,000 a
        // year, then 4,990,000 a month, shown as 4.99.
        return formatPrice(productDetail, micros -> micros / 12);
    }

    /**
     * The per-day price: the yearly total divided by 365.
     */
    public static String dailyPrice(ProductDetail productDetail) {
        return formatPrice(productDetail, micros -> micros / 365);
    }

    public static String weeklyPrice(ProductDetail productDetail) {
        // The integer division happens before the multiplication: 59,880,000 / 365 = 164,054, and
        // 164,054 × 7 = 1,148,378 micros, shown as 1.15.
        return formatPrice(productDetail, micros -> micros / 365 * 7);
    }

    private static String formatPrice(ProductDetail productDetail, PeriodDivider divider) {
        long monthlyMicros = periodToMonths(productDetail);
        // The value holds the yearly amount; 0 means there is no product, the period is empty or
        // unlisted, or the price is zero, and the caller gets null.
        if (monthlyMicros == 0) {
            return null;
        }
        return formatAmount(productDetail.getPrice(), productDetail.getCurrencyCode(), divider.divide(monthlyMicros));
    }

    // Price in micros scaled to a whole year for the product's billing period, 0 if unknown.
    public static long periodToMonths(ProductDetail productDetail) {
        if (productDetail == null || TextUtils.isEmpty(productDetail.getPeriod())) {
            return 0;
        }
        long priceMicros = productDetail.getPriceAmountMicros();
        int months = 0;
        switch (productDetail.getPeriod()) {
            case "P1M":
                months = 12;
                break;
            case "P1W":
                // A weekly price is first cut to a per-day amount and then multiplied by 365; e.g.
                // 700,000 micros becomes 100,000 a day and 36,500,000 a year.
                priceMicros /= 7;
                months = 365;
                break;
            case "P2M":
                months = 6;
                break;
            case "P1Y":
                months = 1;
                break;
            case "P3M":
                months = 4;
                break;
            case "P6M":
                months = 2;
                // A period not listed here leaves months at 0, so the method returns 0.
                break;
        }
        return priceMicros * months;
    }

    public static String formatAmount(String price, String currencyCode, long amountInMonthly) {
        StringBuilder builder = new StringBuilder();
        boolean hasNumber = false;
        // Keeps every character that is not a digit, space or dot as the symbol and records
        // whether any digit appeared; e.g. "$4.99" leaves "$", while commas are kept, so
        // "€1,234.00" leaves "€,".
        for (int i = 0; i < price.length(); i++) {
            char ch = price.charAt(i);
            if (ch != ' ' && ch != '.') {
                if (ch < '0' || ch > '9') {
                    builder.append(ch);
                } else {
                    hasNumber = true;
                }
            }
        }
        String symbol = builder.toString().trim();
        // When the price string has no symbol characters, the ISO currency code is used as the
        // prefix.
        String prefix = !TextUtils.isEmpty(symbol) ? symbol : currencyCode;
        // If the price had digits, the number is formatted with Locale.US, so the decimal
        // separator is a dot; otherwise the default locale decides. Micros divided by 1,000,000
        // give units, e.g. 1,148,378 gives "1.15".
        return String.format(Locale.getDefault(), "%s%s", prefix, String.format(hasNumber ? Locale.US : Locale.getDefault(), "%.2f", Float.valueOf(((float) amountInMonthly) / 1000000.0f)));
    }
}
