/*
 * Binds a TemplateBean onto a paywall layout. initTemplate stores the template and preloads its
 * images. It then applies background, close button, texts, labels, illustrations and products in a
 * fixed order, between two subclass hooks. Most views are found by the id a subclass returns, with
 * a fallback to a string tag in the layout when the id is 0 or matches nothing. Texts are
 * translated through a local language config before display, and the close-button setup also
 * decides whether back presses close the page.
 */
package co.mellevel.lib.vip.view;

import app.util.Logger;
import app.util3.ImageLoader;
import app.vpn.TranslateUtils;

import purchase.PurchaseConfig2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import co.mellevel.lib.vip.bean.TemplateBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses override only the view-id getters they need; each one defaults to 0, which means
 * lookup by tag only.
 */
public abstract class TemplateSubsView extends BaseSubsView {
    protected TemplateBean template;
    protected TranslateUtils.Translator languageConfig;

    /**
     * Result of loadImages; when false, background colors and background images are skipped.
     */
    protected boolean imagesLoaded = false;
    /**
     * Set from the template's close button; when true, onBackPressed keeps the page open.
     */
    protected boolean shieldBackPress = false;

    public TemplateSubsView(ComponentActivity activity) {
        super(activity);
        // Created after super returns, so it is still null while baseInit inflates. localize
        // builds it again if it is still null.
        languageConfig = TranslateUtils.createTranslator(activity, "local_language_config", TranslateUtils.purchaseModules);
    }

    protected int getLeftCloseImageViewId() {
        return 0;
    }

    protected int getBottomCloseImageViewId() {
        return 0;
    }

    protected int getSubTitleViewId() {
        return 0;
    }

    protected int getDescriptionViewId() {
        return 0;
    }

    protected int getPurchaseButtonViewId() {
        return 0;
    }

    protected int getPurchaseDescViewId() {
        return 0;
    }

    protected int getRightCloseImageViewId() {
        return 0;
    }

    protected int getBackgroundImageViewId() {
        return 0;
    }

    protected int getContentImageViewId() {
        return 0;
    }

    protected int getMainTitleViewId() {
        return 0;
    }

    /**
     * Countdown text color used for the close icon when the delay countdown is visible.
     */
    @ColorInt
    protected int getCloseCdtColor() {
        return 0xFF888888;
    }

    protected abstract void setProducts(List<TemplateBean.SubProduct> productList);

    protected void setMainTitle(String mainTitle) {
        setTextToView(mainTitle, getMainTitleViewId(), "view_tag_tv_main_title");
    }

    protected void setSubTitle(String subTitle) {
        setTextToView(subTitle, getSubTitleViewId(), "view_tag_tv_sub_title");
    }

    protected void setDescription(String description) {
        setTextToView(description, getDescriptionViewId(), "view_tag_tv_description");
    }

    protected void setPurchaseButton(String purchaseButton) {
        setTextToView(purchaseButton, getPurchaseButtonViewId(), "view_tag_tv_purchase_button");
    }

    protected void setPurchaseDesc(String purchaseDesc) {
        setTextToView(purchaseDesc, getPurchaseDescViewId(), "view_tag_tv_purchase_desc");
    }

    /**
     * Empty content leaves the view's existing text untouched; otherwise the text is localized
     * before it is set.
     */
    private void setTextToView(String content, int viewId, String tag) {
        if (!TextUtils.isEmpty(content)) {
            TextView targetView = (TextView) findViewByIdOrTag(viewId, tag);
            if (targetView != null) {
                targetView.setText(localize(content));
            }
        }
    }

    /**
     * Tries the id lookup first, then the tag lookup. Exceptions from either are printed and
     * treated as not found, and null is returned when neither matches.
     */
    private View findViewByIdOrTag(int viewId, String tag) {
        View result = null;
        if (viewId != 0) {
            try {
                result = contentView.findViewById(viewId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == null && !TextUtils.isEmpty(tag)) {
            try {
                result = contentView.findViewWithTag(tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The default only warns when labels are present; layouts that show labels override it.
     */
    protected void setLabelList(List<String> labelList) {
        if (labelList != null && !labelList.isEmpty()) {
            Logger.warn(TAG, "setLabelList: need Override");
        }
    }

    /**
     * The default only warns when illustrations are present; layouts that show them override it.
     */
    protected void setIllustrations(List<TemplateBean.Illustration> illustrations) {
        if (illustrations != null && !illustrations.isEmpty()) {
            Logger.warn(TAG, "setIllustrations: need Override");
        }
    }

    /**
     * With no config, the right icon is shown and closes the page. With a config, all three icons
     * are hidden first, and unless hidden is set, only the icon chosen by pos is shown: 0 left, 1
     * right, 2 bottom. Any other pos leaves none visible. If none of the three icons exist,
     * shieldBackPress is not updated.
     */
    protected void setCloseButton(TemplateBean.CloseBtn closeBtn) {
        if (closeBtn == null) {
            ImageView rightIcon = (CloseImageView) findViewByIdOrTag(getRightCloseImageViewId(), "view_tag_iv_close_right");
            if (rightIcon != null) {
                rightIcon.setVisibility(VISIBLE);
                rightIcon.setOnClickListener(this::onRightCloseClick);
            }
            return;
        }
        CloseImageView leftIcon = (CloseImageView) findViewByIdOrTag(getLeftCloseImageViewId(), "view_tag_iv_close_left");
        CloseImageView rightIcon = (CloseImageView) findViewByIdOrTag(getRightCloseImageViewId(), "view_tag_iv_close_right");
        CloseImageView bottomIcon = (CloseImageView) findViewByIdOrTag(getBottomCloseImageViewId(), "view_tag_iv_close_bottom");

        if (leftIcon == null && rightIcon == null && bottomIcon == null) {
            return;
        }
        if (leftIcon != null) {
            leftIcon.setVisibility(GONE);
        }
        if (rightIcon != null) {
            rightIcon.setVisibility(GONE);
        }
        if (bottomIcon != null) {
            bottomIcon.setVisibility(GONE);
        }
        // Returning here skips reading shield_back_press, so back-press shielding keeps its
        // previous value.
        if (closeBtn.hidden) {
            return;
        }
        shieldBackPress = closeBtn.shield_back_press;
        ImageView validIcon = null;
        if (closeBtn.pos == 0) {
            validIcon = leftIcon;
        }
        if (closeBtn.pos == 1) {
            validIcon = rightIcon;
        }
        if (closeBtn.pos == 2) {
            validIcon = bottomIcon;
        }
        if (validIcon == null) {
            return;
        }

        validIcon.setVisibility(VISIBLE);
        // delay_show is in seconds: a value of 3 starts a 3000 ms countdown. delay_show_hidden
        // makes the countdown text transparent.
        if (closeBtn.delay_show > 0) {
            int cdtTextColor = closeBtn.delay_show_hidden ? Color.TRANSPARENT : getCloseCdtColor();
            if (validIcon instanceof CloseImageView) {
                ((CloseImageView) validIcon).startCountdown(closeBtn.delay_show * 1000, cdtTextColor);
            }
        }
        // Whichever icon is chosen gets the same close handler.
        validIcon.setOnClickListener(this::onBottomCloseClick);
    }

    /**
     * Needs a background view id and loaded images. The string is split on commas, and entries
     * that are not # followed by 6 or 8 letters or digits, including entries with spaces, are
     * dropped. One valid color fills the view; two or more form a top-to-bottom linear gradient.
     * Example: "#000000,bad,#FFFFFF" keeps two colors and draws black fading to white.
     */
    protected void setBackgroundColor(String colorStr) {
        if (TextUtils.isEmpty(colorStr) || getBackgroundImageViewId() == 0 || !imagesLoaded) {
            return;
        }
        String[] colors = colorStr.split(",");
        // Sized for every entry; only the first validIndex slots get filled.
        String[] validColors = new String[colors.length];
        int validIndex = 0;
        if (colors.length > 0) {
            for (String color : colors) {
                if (!TextUtils.isEmpty(color) && color.matches("^#([0-9a-zA-Z]{6}|[0-9a-zA-Z]{8})$")) {
                    validColors[validIndex++] = color;
                }
            }
        }
        if (validIndex == 0) {
            return;
        }
        if (validIndex == 1) {
            View targetView = contentView.findViewById(getBackgroundImageViewId());
            if (targetView != null) {
                targetView.setBackgroundColor(Color.parseColor(validColors[0]));
            }
        } else {
            int[] validColorInts = new int[validIndex];
            for (int i = 0; i < validIndex; i++) {
                validColorInts[i] = Color.parseColor(validColors[i]);
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setColors(validColorInts);
            View targetView = contentView.findViewById(getBackgroundImageViewId());
            if (targetView != null) {
                targetView.setBackground(drawable);
            }
        }
    }

    private void onRightCloseClick(View v) {
        closePage();
    }

    private void onBottomCloseClick(View v) {
        closePage();
    }

    /**
     * Returns the preload result, or true when there are no remote images to fetch.
     */
    protected boolean loadImages() {
        List<String> imgList = getImageUrls();
        if (imgList != null && !imgList.isEmpty()) {
            return ImageLoader.preloadImages(activity, imgList);
        }
        return true;
    }


    /**
     * Final, so the binding order stays fixed. Images are preloaded first because both
     * setBackgroundColor and loadBackgroundImages check imagesLoaded. A null template calls
     * onTemplateNull and nothing else is bound.
     */
    @Override
    protected final void initTemplate(TemplateBean template) {
        Logger.info(TAG, "initTemplate: " + template);
        this.template = template;
        if (null == this.template) {
            onTemplateNull();
            return;
        }

        onTemplatePrepare();
        imagesLoaded = loadImages();
        setBackgroundColor(this.template.pageBgColor);
        loadBackgroundImages();
        setCloseButton(this.template.closeBtn);
        setMainTitle(this.template.mainTitle);
        setSubTitle(this.template.subTitle);
        setDescription(this.template.description);
        setPurchaseButton(this.template.purchaseBtnText);
        setPurchaseDesc(this.template.purchaseDesc);
        setLabelList(this.template.labelList);
        setIllustrations(this.template.illustrations);
        setProducts(this.template.productList);
        onTemplateApplied();
    }

    protected void onTemplatePrepare() {

    }


    protected void onTemplateApplied() {

    }

    protected void onTemplateNull() {

    }

    /**
     * Does nothing unless the images loaded; each image needs both a non-empty URL and a non-zero
     * view id. Only id lookup is used here, with no tag fallback.
     */
    protected void loadBackgroundImages() {
        if (!imagesLoaded) {
            return;
        }
        // 加载页面背景图
        if (!TextUtils.isEmpty(template.pageBgUrl) && getBackgroundImageViewId() != 0) {
            ImageView imageView = contentView.findViewById(getBackgroundImageViewId());
            if (imageView != null) {
                ImageLoader.loadImage(activity, template.pageBgUrl, imageView);
            }
        }
        // 加载内容区域的图
        if (!TextUtils.isEmpty(template.contentImageUrl) && getContentImageViewId() != 0) {
            ImageView imageView = contentView.findViewById(getContentImageViewId());
            if (imageView != null) {
                ImageLoader.loadImage(activity, template.contentImageUrl, imageView);
            }
        }
    }


    /**
     * Always reports the back press as handled, even when shielded and the page stays open.
     */
    public boolean onBackPressed() {
        if (!shieldBackPress) {
            closePage();
        }
        return true;
    }

    /**
     * Creation of the translator is retried on each call while it is null; without one, the text
     * is returned unchanged.
     */
    protected String localize(String originContent) {
        if (languageConfig == null) {
            languageConfig = TranslateUtils.createTranslator(activity, "local_language_config", TranslateUtils.purchaseModules);
        }
        if (languageConfig == null) {
            return originContent;
        }
        return languageConfig.translate(originContent);
    }

    /**
     * Collects only URLs that start with http: the page background, the content image, then each
     * non-null illustration icon, in that order. Returns null only when no template is set.
     */
    @Nullable
    protected List<String> getImageUrls() {
        if (null == this.template) {
            return null;
        }
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(template.pageBgUrl) && this.template.pageBgUrl.startsWith("http")) {
            result.add(template.pageBgUrl);
        }
        if (!TextUtils.isEmpty(template.contentImageUrl) && this.template.contentImageUrl.startsWith("http")) {
            result.add(template.contentImageUrl);
        }
        if (this.template.illustrations != null && this.template.illustrations.size() > 0) {
            for (TemplateBean.Illustration illustration : this.template.illustrations) {
                if (null == illustration) {
                    continue;
                }
                if (!TextUtils.isEmpty(illustration.iconUrl) && illustration.iconUrl.startsWith("http")) {
                    result.add(illustration.iconUrl);
                }
            }
        }
        return result;
    }

    /**
     * Reads the maximum bound-device count from PurchaseConfig2, for subclasses to display.
     */
    protected int getMaxBindDevices() {
        return PurchaseConfig2.getInstance().getMaxBindCount();
    }
}
