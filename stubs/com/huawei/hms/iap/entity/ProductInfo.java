// Stand-in for Huawei IAP's ProductInfo (com.huawei.hms:iap): one product's price record. The
// stand-in client never returns any.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private String productId;
    private String productName;
    private String productDesc;
    private int priceType;
    private long microsPrice;
    private String currency;
    private String price;
    private String subPeriod;
    private String subSpecialPrice;
    private long subSpecialPriceMicros;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getPriceType() {
        return priceType;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public String getSubSpecialPrice() {
        return subSpecialPrice;
    }

    public long getSubSpecialPriceMicros() {
        return subSpecialPriceMicros;
    }
}
