/*
 * Builds a single-product subscription screen whose one text block shows a description with the
 * product price filled in, and whose purchase button starts billing. The constructor sizes a
 * status-bar spacer and sets up the window. setProduct and onTemplateApplied override base-class
 * hooks: setProduct fills in the text, and onTemplateApplied makes the disclaimer scrollable.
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

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public class DescSubsView extends SingleProductSubsView {

    public DescSubsView(ComponentActivity activity) {
        super(activity);
        Space statusBar = contentView.findViewById(R.id.status_bar);
        // The spacer is optional in the layout; when present, its height is set to the real status
        // bar height so content starts below it.
        if (statusBar != null)
            statusBar.getLayoutParams().height = WindowUtils.getStatusBarHeight(activity);

        WindowUtils.setupStatusBar(activity.getWindow());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_subs_desc;
    }

    @Override
    protected int getContentImageViewId() {
        return R.id.desc_img;
    }

    @Override
    protected void setProduct(TemplateBean.SubProduct product) {
        if (product == null) return;
        TextView titleView = contentView.findViewById(R.id.desc_content);
        String description = template.description;
        // A missing or empty template description falls back to the built-in money-back string.
        String title = !TextUtils.isEmpty(description) ? localize(description) : activity.getString(R.string.vip_money_back);

        if (title.contains("%s") && !TextUtils.isEmpty(product.price)) {
            // Removing each "%s" shortens the text by two characters, so halving the difference
            // counts the placeholders; "Only %s per month" loses 2 characters, giving 1. The price
            // is substituted only when the count is exactly one; otherwise the text is shown with
            // its placeholders.
            int len = (title.length() - title.replace("%s", "").length()) / 2;
            if (len == 1) {
                title = String.format(title, product.price);
            }
        }
        titleView.setText(title);

        View purchaseBtn = findViewById(R.id.purchase_btn);
        purchaseBtn.setOnClickListener(this::onPurchaseClick);
    }

    @Override
    protected void onTemplateApplied() {
        super.onTemplateApplied();
        TextView disclaimer = findViewById(R.id.disclaimer);
        disclaimer.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void onPurchaseClick(View view) {
        launchBilling();
    }
}
