/*
 * Builds a single-product subscription screen with a title carrying the introductory price, a
 * purchase note carrying the prices, and a subscribe button that starts billing. setProduct fills
 * both texts from the template or from built-in fallback strings, and onTemplateApplied makes that
 * purchase note scrollable.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import co.mellevel.lib.vip.bean.TemplateBean;
import co.mellevel.lib.vip.view.SingleProductSubsView;

import app.common.WindowUtils;
import app.util.Logger;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public class SimpleSubsView extends SingleProductSubsView {

    public SimpleSubsView(ComponentActivity activity) {
        super(activity);
        Space statusBar = contentView.findViewById(R.id.status_bar);
        if (statusBar != null)
            statusBar.getLayoutParams().height = WindowUtils.getStatusBarHeight(activity);

        WindowUtils.setupStatusBar(activity.getWindow());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_subs_simple;
    }

    @Override
    protected int getContentImageViewId() {
        return R.id.desc_img;
    }

    @Override
    protected void setProduct(TemplateBean.SubProduct product) {
        if (product == null) return;
        TextView titleView = contentView.findViewById(R.id.title);
        String mainTitle = template.mainTitle;
        String title;
        if (!TextUtils.isEmpty(mainTitle)) {
            title = localize(mainTitle);
        } else {
            title = activity.getString(R.string.vip_subscribe_title);
        }
        // A lone "%s" inside the title takes the introductory price directly, and one at the start
        // or end goes through the length rule below. With no introductory price, the placeholder
        // stays in the title.
        if (title.contains("%s") && !TextUtils.isEmpty(product.introductoryPrice)) {
            int len = (title.length() - title.replace("%s", "").length()) / 2;
            if (len == 1) {
                if (!title.startsWith("%s") && !title.endsWith("%s")) {
                    title = String.format(title, product.introductoryPrice);
                } else {
                    if (title.contains("\n")) {
                        // Line breaks become spaces, so neither the measured length nor the result
                        // contains a break except the one added next to the price.
                        title = title.replace("\n"," ");
                    }
                    String tmp = String.format(title, product.introductoryPrice);
                    Logger.info("SubsView", "setProduct: title length " + tmp.length());
                    // a price at either end goes onto its own line when the title is too long
                    if (tmp.length() <= 23) {
                        title = tmp;
                    } else {
                        // Example: "Try it for %s" with "$4.99" gives 16 characters, within 23, so
                        // it stays on one line. A longer result instead gets "\n" before the price
                        // here, or after it when the placeholder leads.
                        title = String.format(title, title.endsWith("%s") ? "\n" + product.introductoryPrice : product.introductoryPrice + "\n");
                    }
                }
            }
        }
        titleView.setText(title);

        TextView purchaseView = contentView.findViewById(R.id.purchase_desc);
        String purchaseDesc = template.purchaseDesc;
        String desc = !TextUtils.isEmpty(purchaseDesc) ? localize(purchaseDesc) : activity.getString(R.string.vip_purchase_desc);
        // Formatting needs a regular price. Two placeholders get the introductory price, then the
        // regular price; one gets the regular price; other counts leave the text unchanged.
        if (desc.contains("%s") && !TextUtils.isEmpty(product.price)) {
            int len = (desc.length() - desc.replace("%s", "").length()) / 2;
            if (len == 2) {
                desc = String.format(desc, product.introductoryPrice, product.price);
            } else if (len == 1) {
                desc = String.format(desc, product.price);
            }
        }
        purchaseView.setText(desc);

        View purchaseBtn = findViewById(R.id.btn_subscribe);
        purchaseBtn.setOnClickListener(this::onPurchaseClick);
    }

    @Override
    protected void onTemplateApplied() {
        super.onTemplateApplied();
        // This is the same view setProduct writes the purchase note into, so a long note can
        // scroll within its bounds.
        TextView disclaimer = findViewById(R.id.purchase_desc);
        disclaimer.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    private void onPurchaseClick(View view) {
        launchBilling();
    }
}
