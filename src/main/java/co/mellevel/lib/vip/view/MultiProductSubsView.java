/*
 * Base for subscription pages that offer several products. setProducts copies the template's list
 * into an array, binds each entry to the UI at once and asks the store for details of every
 * product that is not paid on the web. When a detail arrives, onProductInfo copies its prices into
 * each product with a matching id and rebinds it. launchBillingAt chooses web payment or store
 * billing for the product at an index.
 */
package co.mellevel.lib.vip.view;

import app.util.Logger;
import app.util3.PriceFormatter;

import android.text.TextUtils;

import androidx.activity.ComponentActivity;

import purchase2.ProductDetail;

import co.mellevel.lib.vip.bean.TemplateBean;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiProductSubsView extends TemplateSubsView {
    protected TemplateBean.SubProduct[] products;

    public MultiProductSubsView(ComponentActivity activity) {
        super(activity);
    }

    /**
     * Logs and does nothing when products was never set, the index is outside 0..length-1, or that
     * slot is null.
     */
    protected void launchBillingAt(int index) {
        if (products == null || index >= products.length || index < 0 || products[index] == null) {
            Logger.error("SubsView", "launchBilling: product is null");
            return;
        }

        if (canLaunchWebPay(products[index])) {
            launchWebPay(products[index]);
        } else {
            launchBilling(products[index].id);
        }
    }

    /**
     * Called once per product from setProducts with the template's text, then again for each
     * product whose store details arrive.
     */
    protected abstract void onProductBound(int index, TemplateBean.SubProduct product);

    @Override
    protected void setProducts(List<TemplateBean.SubProduct> productList) {
        Logger.info("SubsView", "setProducts: " + productList);
        if (productList == null || productList.isEmpty()) {
            Logger.error("SubsView", "setProducts: productList empty");
            return;
        }

        // Each call replaces the array, dropping earlier products. It holds the same objects as
        // the template list, so later price writes change that list too.
        products = new TemplateBean.SubProduct[productList.size()];
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < productList.size(); i++) {
            TemplateBean.SubProduct sub = productList.get(i);
            products[i] = sub;
            if (!canLaunchWebPay(sub)) {
                // When every product is paid on the web, ids stays empty and is still passed to
                // querySkuDetailsList.
                ids.add(sub.id);
            }
            onProductBound(i, sub);
        }
        querySkuDetailsList(ids);
    }

    @Override
    protected void onProductInfo(ProductDetail productDetail) {
        // Details that arrive before setProducts, or after it was given an empty list, are
        // ignored.
        if (products == null || products.length <= 0) {
            return;
        }

        for (int i = 0; i< products.length; i++) {
            // Matching uses the null-tolerant TextUtils.equals. When two slots share one id, both
            // are updated and rebound.
            if (products[i] == null || !TextUtils.equals(productDetail.getProductId(), products[i].id)) continue;

            products[i].price = productDetail.getPrice();
            products[i].priceAmountMicros = productDetail.getPriceAmountMicros();
            products[i].currencyCode = productDetail.getCurrencyCode();
            products[i].introductoryPrice = productDetail.getIntroductoryPrice();
            products[i].introductoryPriceAmountMicros = productDetail.getIntroductoryPriceMicros();

            // The template's equallyPrice is replaced only when it was non-empty and the period is
            // P1M, P1W or P1D, with case ignored; for example "p1w" uses weeklyPrice. Any other
            // period, or an empty formatted result, keeps the template text.
            if (!TextUtils.isEmpty(products[i].equallyPrice)) {
                if ("P1M".equalsIgnoreCase(products[i].equallyPeriod)) {
                    String price = PriceFormatter.monthlyPrice(productDetail);
                    if (!TextUtils.isEmpty(price)) {
                        products[i].equallyPrice = price;
                    }
                } else if ("P1W".equalsIgnoreCase(products[i].equallyPeriod)) {
                    String price = PriceFormatter.weeklyPrice(productDetail);
                    if (!TextUtils.isEmpty(price)) {
                        products[i].equallyPrice = price;
                    }
                } else if ("P1D".equalsIgnoreCase(products[i].equallyPeriod)) {
                    String price = PriceFormatter.dailyPrice(productDetail);
                    if (!TextUtils.isEmpty(price)) {
                        products[i].equallyPrice = price;
                    }
                }
            }

            onProductBound(i, products[i]);
        }
    }
}
