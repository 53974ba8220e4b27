/*
 * Builds a subscription screen with two selectable plan rows and one purchase button that buys
 * whichever plan is selected. onProductBound maps product index 0 and 1 to the first and second
 * row's views, and other indexes bind nothing. bindPlanItem fills a row's texts, records its
 * background and check views in groupViews and imageViews, preselects the first default product
 * and installs a tap handler. selectPlan uses those lists to reset every recorded row before
 * highlighting the tapped one. selectedIndex, shared by all three, is what the purchase button
 * passes to launchBillingAt.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import co.mellevel.lib.vip.bean.TemplateBean;
import co.mellevel.lib.vip.view.MultiProductSubsView;

import app.common.WindowUtils;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import java.util.ArrayList;
import java.util.List;

public class PlanListSubsView extends MultiProductSubsView {

    /**
     * Raw lists of every row container and check icon bound so far, cast back to ViewGroup and
     * ImageView when selectPlan resets them.
     */
    private List groupViews = new ArrayList<>();
    private List imageViews = new ArrayList<>();

    /**
     * Stays -1 until a default product is bound or a row is tapped, and that value is passed to
     * launchBillingAt as is.
     */
    private int selectedIndex = -1;

    public PlanListSubsView(ComponentActivity activity) {
        super(activity);
        Space statusBar = contentView.findViewById(R.id.status_bar);
        if (statusBar != null)
            statusBar.getLayoutParams().height = WindowUtils.getStatusBarHeight(activity);

        WindowUtils.setupStatusBar(activity.getWindow());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_subs_plan_list;
    }

    @Override
    protected int getContentImageViewId() {
        return R.id.desc_img;
    }

    @Override
    protected void onProductBound(int index, TemplateBean.SubProduct product) {
        if (index == 0) {
            ViewGroup planView = contentView.findViewById(R.id.plan1);
            TextView title = contentView.findViewById(R.id.title1);
            TextView desc = contentView.findViewById(R.id.desc1);

            ImageView checkView = contentView.findViewById(R.id.check1);
            // The first row has no tag view, so null is passed and the tag step is skipped for it.
            bindPlanItem(index, product, planView, title, desc, null, checkView);
        } else if (index == 1) {
            ViewGroup planView = contentView.findViewById(R.id.plan2);
            TextView title = contentView.findViewById(R.id.title2);
            TextView desc = contentView.findViewById(R.id.desc2);
            TextView tag = contentView.findViewById(R.id.tag2);
            ImageView checkView = contentView.findViewById(R.id.check2);
            bindPlanItem(index, product, planView, title, desc, tag, checkView);
        }

        // This runs for every bound index, so the listener is set again on each call, each time
        // replacing the previous one.
        View purchaseView = contentView.findViewById(R.id.purchase_btn);
        purchaseView.setOnClickListener(this::onPurchaseClick);
    }

    @Override
    protected void onTemplateApplied() {
        super.onTemplateApplied();
        TextView disclaimer = findViewById(R.id.disclaimer);
        disclaimer.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void onPurchaseClick(View view) {
        launchBillingAt(selectedIndex);
    }

    private void bindPlanItem(int index, TemplateBean.SubProduct product, ViewGroup planView,
                              TextView titleView, TextView descView, TextView tagView, ImageView checkView) {
        if (product == null) return;

        // The contains check keeps each view listed once and resets it to the unselected look only
        // on first bind, so binding the same row again does not clear a selection.
        if (!groupViews.contains(planView)) {
            groupViews.add(planView);
            planView.setBackgroundResource(R.drawable.bg_plan_item_normal);
        }

        if (!imageViews.contains(checkView)) {
            imageViews.add(checkView);
            checkView.setImageResource(R.drawable.bg_round_unchecked);
        }

        if (!TextUtils.isEmpty(product.title)) {
            String title = localize(product.title);
            titleView.setText(title);
        }

        // Without a price, nothing is written to the description view, even if the product has a
        // description; with a price but no description, the bare price is shown.
        if (!TextUtils.isEmpty(product.price)) {
            if (!TextUtils.isEmpty(product.desc)) {
                String desc = localize(product.desc);

                if (desc.contains("%s")) {
                    // "%s / year" loses 2 characters without the placeholder, giving 1, so the
                    // price is substituted; with two or more placeholders the text is shown as is.
                    int len = (desc.length() - desc.replace("%s", "").length()) / 2;
                    if (len == 1) {
                        desc = String.format(desc, product.price);
                    }
                }
                descView.setText(desc);
            } else {
                descView.setText(product.price);
            }
        }

        if (!TextUtils.isEmpty(product.tag) && tagView != null) {
            String localTag = localize(product.tag);
            if (localTag.contains("%s")) {
                int len = (localTag.length() - localTag.replace("%s", "").length()) / 2;
                if (len == 1) {
                    // The tag is filled with the equivalent price, not the plan price, and only
                    // when it holds exactly one "%s".
                    localTag = String.format(localTag, product.equallyPrice);
                }
            }
            tagView.setText(localTag);
            tagView.setVisibility(View.VISIBLE);
        }

        // the first default product is preselected
        if (product.isDefault && selectedIndex < 0) {
            selectedIndex = index;
            planView.setBackgroundResource(R.drawable.bg_plan_list_item);
            checkView.setImageResource(R.drawable.ic_round_check_ko);
        }

        // The lambda captures this row's index and views, so a tap selects exactly this row.
        planView.setOnClickListener(v -> selectPlan(index, planView, checkView, v));
    }

    private void selectPlan(int index, ViewGroup planView, ImageView checkView, View v) {
        // Tapping the already selected row changes nothing. Otherwise every recorded row and icon
        // is reset before the tapped one is marked, so only one row looks selected.
        if (selectedIndex != index) {
            for (ViewGroup group : (List<ViewGroup>)groupViews) {
                group.setBackgroundResource(R.drawable.bg_plan_item_normal);
            }

            for (ImageView image : (List<ImageView>)imageViews) {
                image.setImageResource(R.drawable.bg_round_unchecked);
            }

            selectedIndex = index;
            planView.setBackgroundResource(R.drawable.bg_plan_list_item);
            checkView.setImageResource(R.drawable.ic_round_check_ko);
        }
    }
}
