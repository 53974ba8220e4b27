/*
 * Product description with one constructor per store: each copies title, price, currency, period
 * and introductory price from a Play SkuDetails or an HMS ProductInfo into the same fields and
 * tags it with the matching channel type. Only the product id and the price-related fields have
 * getters; name, description, channelType and productType show only in toString.
 */
package purchase2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.ProductInfo;

public class ProductDetail {

    private int channelType;
    private String name;
    private String description;
    private int productType;
    private String productId;
    private long priceAmountMicros;
    private String currency;
    private String price;
    private String period;
    private String introductoryPrice;
    private long introductoryPriceMicros;

    public ProductDetail(SkuDetails skuDetails) {
        channelType = PurchaseData.CHANNEL_TYPE_GMS;
        name = skuDetails.getTitle();
        description = skuDetails.getDescription();
        // Play gives the type as a string, which is mapped to a number: subscriptions become 2 and
        // every other type becomes 1.
        if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
            productType = 2;
        } else {
            productType = 1;
        }
        productId = skuDetails.getSku();
        priceAmountMicros = skuDetails.getPriceAmountMicros();
        currency = skuDetails.getPriceCurrencyCode();
        price = skuDetails.getPrice();
        period = skuDetails.getSubscriptionPeriod();
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPriceMicros = skuDetails.getIntroductoryPriceAmountMicros();
    }


    public ProductDetail(ProductInfo productInfo) {
        channelType = PurchaseData.CHANNEL_TYPE_HMS;
        name = productInfo.getProductName();
        description = productInfo.getProductDesc();
        // HMS supplies a numeric price type, which is copied as it is, unlike the mapped value in
        // the Play constructor.
        productType = productInfo.getPriceType();
        productId = productInfo.getProductId();
        // Both stores give prices in micros, so a price of 4.99 is held as 4990000; the formatted
        // price string is kept separately.
        priceAmountMicros = productInfo.getMicrosPrice();
        currency = productInfo.getCurrency();
        price = productInfo.getPrice();
        period = productInfo.getSubPeriod();
        introductoryPrice = productInfo.getSubSpecialPrice();
        introductoryPriceMicros = productInfo.getSubSpecialPriceMicros();
    }

    public String getCurrencyCode() {
        return currency;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public long getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    public String getPeriod() {
        return period;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }


    /**
     * Leaves out introductoryPrice and introductoryPriceMicros.
     */
    @Override
    public String toString() {
        return "ProductDetail{" +
                "channelType='" + channelType + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", productType=" + productType +
                ", productId='" + productId + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", currencyCode='" + currency + '\'' +
                ", price='" + price + '\'' +
                ", period='" + period + '\'' +
                '}';
    }
}
