/*
 * Describes a subscription page template parsed from JSON by Gson: background and content images,
 * close-button behavior, titles, labels, illustration rows and the products on offer. The
 * subscription views in this document read productList and, when store details arrive, write
 * prices into those same product objects. This replaces the JSON price text in place. All four
 * classes are Serializable; the three nested ones are inner, non-static classes, so serializing
 * one also writes its reference to an enclosing TemplateBean.
 */
package co.mellevel.lib.vip.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TemplateBean implements Serializable {
    /**
     * Pins the serialization version, so Java deserialization of stored instances does not fail
     * over a computed version mismatch after compatible class changes.
     */
    private static final long serialVersionUID = 1744109428000L;

    public String originalJson;

    @SerializedName("page_bg_color")
    public String pageBgColor;
    @SerializedName("page_bg_url")
    public String pageBgUrl;
    @SerializedName("content_bg_url")
    public String contentImageUrl;
    @SerializedName("close_btn")
    public CloseBtn closeBtn;
    @SerializedName("main_title")
    public String mainTitle;
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("description")
    public String description;
    @SerializedName("label_list")
    public List<String> labelList;
    /**
     * The field name differs from its JSON key "cdt_end_date"; this field and cdtCycleSeconds are
     * left out of toString.
     */
    @SerializedName("cdt_end_date")
    public String cdtEndDay;
    /**
     * An int, so it stays 0 when the key is absent.
     */
    @SerializedName("cdt_cycle_seconds")
    public int cdtCycleSeconds;

    @SerializedName("purchase_btn_text")
    public String purchaseBtnText;
    @SerializedName("purchase_desc")
    public String purchaseDesc;
    @SerializedName("illustrations")
    public List<Illustration> illustrations;
    /**
     * The subscription views copy these entries by reference, so price updates they make show up
     * in this list too.
     */
    @SerializedName("products")
    public List<SubProduct> productList;

    @Override
    public String toString() {
        return "TemplateBean{" +
                "originalJson='" + originalJson + '\'' +
                ", pageBgColor='" + pageBgColor + '\'' +
                ", pageBgUrl='" + pageBgUrl + '\'' +
                ", contentImageUrl='" + contentImageUrl + '\'' +
                ", closeBtn=" + closeBtn +
                ", mainTitle='" + mainTitle + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", description='" + description + '\'' +
                ", labelList=" + labelList +
                ", purchaseBtnText='" + purchaseBtnText + '\'' +
                ", purchaseDesc='" + purchaseDesc + '\'' +
                ", illustrations=" + illustrations +
                ", productList=" + productList +
                '}';
    }

    /**
     * One illustration row: an icon URL with a title and a description text.
     */
    public class Illustration implements Serializable {
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String desc;

        @Override
        public String toString() {
            return "Illustration{" +
                    "iconUrl='" + iconUrl + '\'' +
                    ", title='" + title + '\'' +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * One offered product. The price text comes from the JSON until onProductInfo in a
     * subscription view overwrites price and introductoryPrice with store values.
     */
    public class SubProduct implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String desc;
        @SerializedName("tag")
        public String tag;
        /**
         * The subscription views replace this with a per-month, per-week or per-day figure only
         * when it is non-empty and equallyPeriod is P1M, P1W or P1D, with case ignored.
         */
        @SerializedName("equally_price")
        public String equallyPrice;
        @SerializedName("equally_period")
        public String equallyPeriod;

        @SerializedName("price")
        public String price;
        @SerializedName("original_price")
        public String originalPrice;
        @SerializedName("introductory_price")
        public String introductoryPrice;
        @SerializedName("introductory_cycle")
        public int introductoryCycles;

        @SerializedName("subs_period")
        public String subsPeriod;
        @SerializedName("is_default")
        public boolean isDefault;

        @SerializedName("off_percentage")
        public String offPercentage;
        @SerializedName("off_refer_sku")
        public String offReferSku;
        @SerializedName("purchase_url")
        public String purchaseUrl;

        /**
         * Not printed by toString.
         */
        @SerializedName("equally_description")
        public String equallyDesc;

        /**
         * The three fields below have no JSON key and are filled from ProductDetail when store
         * details arrive; toString leaves them out.
         */
        public long priceAmountMicros;
        public long introductoryPriceAmountMicros;
        public String currencyCode;

        @Override
        public String toString() {
            return "SubProduct{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", desc='" + desc + '\'' +
                    ", tag='" + tag + '\'' +
                    ", equallyPrice='" + equallyPrice + '\'' +
                    ", equallyPeriod='" + equallyPeriod + '\'' +
                    ", price='" + price + '\'' +
                    ", originalPrice='" + originalPrice + '\'' +
                    ", introductoryPrice='" + introductoryPrice + '\'' +
                    ", introductoryCycles=" + introductoryCycles +
                    ", subsPeriod='" + subsPeriod + '\'' +
                    ", isDefault=" + isDefault +
                    ", offPercentage='" + offPercentage + '\'' +
                    ", offReferSku='" + offReferSku + '\'' +
                    ", purchaseUrl='" + purchaseUrl + '\'' +
                    '}';
        }
    }

    /**
     * Close-button settings read from the template JSON: whether it is hidden, whether back
     * presses are blocked, its position and a delayed-show setting.
     */
    public class CloseBtn implements Serializable {
        @SerializedName("hidden")
        public boolean hidden;

        @SerializedName("shield_back_press")
        public boolean shield_back_press;
        @SerializedName("pos")
        public int pos = 1;
        @SerializedName("delay_show")
        public int delay_show;
        @SerializedName("delay_show_hidden")
        public boolean delay_show_hidden;

        @Override
        public String toString() {
            return "CloseBtn{" +
                    "hidden=" + hidden +
                    ", shield_back_press=" + shield_back_press +
                    ", pos=" + pos +
                    ", delay_show=" + delay_show +
                    ", delay_show_hidden=" + delay_show_hidden +
                    '}';
        }
    }
}
