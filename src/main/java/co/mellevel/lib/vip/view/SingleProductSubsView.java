/*
 * Base for subscription pages that offer one product. setProducts takes the first product in the
 * template list, binds it at once and asks the store for its details unless it is paid on the web.
 * onProductInfo copies store prices into that same object and binds it again. launchBilling
 * chooses web payment or store billing for it.
 */
package co.mellevel.lib.vip.view;

import app.util.Logger;
import app.util3.PriceFormatter;

import android.text.TextUtils;

import androidx.activity.ComponentActivity;

import purchase2.ProductDetail;

import co.mellevel.lib.vip.bean.TemplateBean;

import java.util.List;

public abstract class SingleProductSubsView extends TemplateSubsView {

    protected TemplateBean.SubProduct product;

    public SingleProductSubsView(ComponentActivity activity) {
        super(activity);
    }

    /**
     * Called first with the template's text, then again after matching store details fill in
     * prices.
     */
    protected abstract void setProduct(TemplateBean.SubProduct product);

    /**
     * Logs and returns when setProducts never received a non-empty list.
     */
    protected void launchBilling() {
        if (product == null) {
            Logger.error("SubsView", "launchBilling: product is null");
            return;
        }

        if (canLaunchWebPay(product)) {
            launchWebPay(product);
        } else {
            launchBilling(product.id);
        }
    }

    @Override
    protected void setProducts(List<TemplateBean.SubProduct> productList) {
        Logger.info("SubsView", "setProducts: " + productList);
        if (productList == null || productList.isEmpty()) {
            Logger.error("SubsView", "setProducts: productList empty");
            return;
        }

        if (productList.size() > 1) {
            // Extra products only cause a warning; every product after index 0 is ignored.
            Logger.warn("SubsView", "setProducts:SingleProductTemplate  expect productList size is 1 !! now size: " + productList.size());
        }

        // Held by reference, so the price writes in onProductInfo also change the first entry of
        // the template list.
        product = productList.get(0);
        setProduct(product);

        if (!canLaunchWebPay(product)) {
            querySkuDetails(product.id);
        }
    }

    @Override
    protected void onProductInfo(ProductDetail productDetail) {
        // Details for any other product id are ignored, as are details that arrive before a
        // product is set.
        if (product == null || !productDetail.getProductId().equals(product.id)) {
            return;
        }
        product.price = productDetail.getPrice();
        product.priceAmountMicros = productDetail.getPriceAmountMicros();
        product.currencyCode = productDetail.getCurrencyCode();
        product.introductoryPrice = productDetail.getIntroductoryPrice();
        product.introductoryPriceAmountMicros = productDetail.getIntroductoryPriceMicros();

        // Same rule as the multi-product view: a non-empty equallyPrice is replaced by the
        // monthly, weekly or daily figure for P1M, P1W or P1D, and any other period or an empty
        // result keeps the template text.
        if (!TextUtils.isEmpty(product.equallyPrice)) {
            if ("P1M".equalsIgnoreCase(product.equallyPeriod)) {
                String price = PriceFormatter.monthlyPrice(productDetail);
                if (!TextUtils.isEmpty(price)) {
                    product.equallyPrice = price;
                }
            } else if ("P1W".equalsIgnoreCase(product.equallyPeriod)) {
                String price = PriceFormatter.weeklyPrice(productDetail);
                if (!TextUtils.isEmpty(price)) {
                    product.equallyPrice = price;
                }
            } else if ("P1D".equalsIgnoreCase(product.equallyPeriod)) {
                String price = PriceFormatter.dailyPrice(productDetail);
                if (!TextUtils.isEmpty(price)) {
                    product.equallyPrice = price;
                }
            }
        }

        setProduct(product);
    }
}
