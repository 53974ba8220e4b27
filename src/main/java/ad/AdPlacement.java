package ad;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告位。
 */
public class AdPlacement {
    /**
     * 广告位名称。
     */
    private String name;

    /**
     * 广告位展示次数上限。
     */
    private int showLimit;

    /**
     * 广告队列。
     */
    private List ads = new ArrayList();

    /**
     * 获取广告队列。
     * @return 广告队列。
     */
    public List getAds() {
        return ads;
    }

    /**
     * 计算已展示次数是否达到当前广告位的展示上限。
     * @return true=展示次数已达上限；false=未达上限。
     */
    public boolean isCapReached() {
        // Compares a count shared by every ad against this placement's own limit, so shows at any
        // placement count toward it.
        return BaseAd.showCount >= showLimit;
    }

    /**
     * 设置广告队列。
     * @param ads 广告队列。
     */
    public void setAds(List ads) {
        this.ads = ads;
    }

    /**
     * 设置广告位的展示次数上限。
     * @param showLimit 展示次数上限。
     */
    public void setShowLimit(int showLimit) {
        this.showLimit = showLimit;
    }

    /**
     * 设置当前广告位名称。
     * @param name 广告位名称。
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        String display = name;
        if (ads != null) {
            // With a null queue only the name is shown; a null name prints as "null".
            display += " / ads " + ads.toString();
        }

        return display;
    }
}
