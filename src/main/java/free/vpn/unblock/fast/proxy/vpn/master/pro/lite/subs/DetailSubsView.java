/*
 * Builds a single-product subscription screen with a title carrying the introductory price, a
 * description carrying the introductory and regular prices, and a subscribe button that starts
 * billing. setProduct fills both texts from the template, falls back to built-in strings, and
 * keeps the description view in descView. onTemplateApplied then makes the purchase note
 * scrollable, and also the description if setProduct has already run with a product.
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

public class DetailSubsView extends SingleProductSubsView {

    /**
     * Kept as a field so onTemplateApplied can reach the same view that setProduct filled.
     */
    private TextView descView;

    public DetailSubsView(ComponentActivity activity) {
        super(activity);
        Space statusBar = contentView.findViewById(R.id.status_bar);
        if (statusBar != null)
            statusBar.getLayoutParams().height = WindowUtils.getStatusBarHeight(activity);

        WindowUtils.setupStatusBar(activity.getWindow());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_subs_detail;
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
        // The title is only filled when there is an introductory price. With exactly one "%s" in
        // the middle, the price goes in place; a placeholder at the start or end goes through the
        // length rule below.
        if (title.contains("%s") && !TextUtils.isEmpty(product.introductoryPrice)) {
            int len = (title.length() - title.replace("%s", "").length()) / 2;
            if (len == 1) {
                if (!title.startsWith("%s") && !title.endsWith("%s")) {
                    title = String.format(title, product.introductoryPrice);
                } else {
                    if (title.contains("\n")) {
                        // Existing line breaks are flattened to spaces first, so the only break in
                        // the result is the one added next to the price.
                        title = title.replace("\n", " ");
                    }
                    String tmp = String.format(title, product.introductoryPrice);
                    Logger.info("SubsView", "setProduct: title length " + tmp.length());
                    // a price at either end goes onto its own line when the title is too long
                    if (tmp.length() <= 23) {
                        title = tmp;
                    } else {
                        // Example: "%s for the first month" with "$0.99" gives 25 characters, over
                        // 23, so the price is passed as "$0.99\n" and the rest of the title moves
                        // to a second line. A title ending in "%s" gets the break before the price
                        // instead.
                        title = String.format(title, title.endsWith("%s") ? "\n" + product.introductoryPrice : product.introductoryPrice + "\n");
                    }
                }
            }
        }
        titleView.setText(title);

        descView = contentView.findViewById(R.id.desc_content);
        String purchaseDesc = template.purchaseDesc;
        String desc = !TextUtils.isEmpty(purchaseDesc) ? localize(purchaseDesc) : activity.getString(R.string.vip_subscribe_desc);
        // Formatting requires a regular price. Two placeholders receive the introductory price,
        // then the regular price, in that order; one receives the regular price; any other count
        // leaves the text unformatted.
        if (desc.contains("%s") && !TextUtils.isEmpty(product.price)) {
            int len = (desc.length() - desc.replace("%s", "").length()) / 2;
            if (len == 2) {
                desc = String.format(desc, product.introductoryPrice, product.price);
            } else if (len == 1) {
                desc = String.format(desc, product.price);
            }
        }
        descView.setText(desc);

        View purchaseView = findViewById(R.id.btn_subscribe);
        purchaseView.setOnClickListener(this::onPurchaseClick);
    }

    @Override
    protected void onTemplateApplied() {
        super.onTemplateApplied();
        TextView disclaimer = findViewById(R.id.purchase_desc);
        disclaimer.setMovementMethod(ScrollingMovementMethod.getInstance());

        // descView is only assigned in setProduct, so it is missing when no product was set.
        if (descView != null) {
            descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
    }

    private void onPurchaseClick(View view) {
        launchBilling();
    }
}
