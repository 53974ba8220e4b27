/*
 * Holds one ad entry as plain text fields: every value is a String that is set and read back
 * unchanged, with no parsing, validation or derived state. The class declares no constructor, so
 * Java supplies a public no-argument one, and every field starts as null until its setter runs.
 * Code that fills or reads an instance uses only the matching getter and setter pairs. The
 * instance carries no behaviour beyond storage and its Serializable marker.
 */
package co.mellevel.lib.ad.config;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so Java derives one from the class shape;
 * adding, removing or retyping a field changes that value, and instances serialized before the
 * change will fail to deserialize afterwards.
 */
public class AppNextApiInnerBean implements Serializable {

    /**
     * No field has a default, so a caller must treat any of them as possibly null, and an empty
     * string is stored as given rather than turned into null.
     */
    private String desc;
    private String idx;
    private String sid;
    private String urlApp;
    /**
     * storeRating and storeDownloads, like revenueRate, appSize and min_ecpm, are held as raw
     * text, so a caller that needs a number parses it and must handle null or non-numeric content
     * itself.
     */
    private String storeRating;
    private String storeDownloads;
    private String androidPackage;
    private String revenueType;
    private String revenueRate;
    private String campaignId;
    /**
     * market_url and min_ecpm keep their underscores, and their accessors mirror them as
     * getMarket_url and getMin_ecpm, so renaming either field also renames the bean property seen
     * by anything that maps by name.
     */
    private String market_url;
    private String country;
    private String urlImg;
    private String categories;
    private String appSize;
    private String title;
    private String supportedVersion;
    private String targetedOSver;
    private String targetedDevices;
    private String lurl;
    private String domain;
    private String pixelImp;
    private String min_ecpm;

    /**
     * The image and video URL variants are separate fields; nothing here picks one or falls back
     * from one to another, so a caller choosing among them checks each for null itself.
     */
    private String bannerId;
    private String campaignGoal;
    private String campaignType;
    private String urlImgWide;
    private String urlVideo;
    private String urlVideo30Sec;
    private String urlVideo30SecHigh;
    private String urlVideoHigh;

    private String buttonText;

    /**
     * Each getter returns the stored reference directly; Strings are immutable, so handing it out
     * cannot change the bean.
     */
    public String getAndroidPackage() {
        return this.androidPackage;
    }

    public String getAppSize() {
        return this.appSize;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getCampaignGoal() {
        return campaignGoal;
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public String getCategories() {
        return this.categories;
    }

    public String getCountry() {
        return this.country;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getIdx() {
        return this.idx;
    }

    public String getLurl() {
        return this.lurl;
    }

    public String getMarket_url() {
        return this.market_url;
    }

    public String getMin_ecpm() {
        return min_ecpm;
    }

    public String getPixelImp() {
        return this.pixelImp;
    }

    public String getRevenueRate() {
        return this.revenueRate;
    }

    public String getRevenueType() {
        return this.revenueType;
    }

    public String getSid() {
        return this.sid;
    }

    public String getStoreDownloads() {
        return this.storeDownloads;
    }

    public String getStoreRating() {
        return this.storeRating;
    }

    public String getSupportedVersion() {
        return this.supportedVersion;
    }

    public String getTargetedDevices() {
        return this.targetedDevices;
    }

    public String getTargetedOSver() {
        return this.targetedOSver;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrlApp() {
        return this.urlApp;
    }

    public String getUrlImg() {
        return this.urlImg;
    }

    public String getUrlImgWide() {
        return urlImgWide;
    }

    public String getUrlVideo() {
        return urlVideo;
    }

    public String getUrlVideo30Sec() {
        return urlVideo30Sec;
    }

    public String getUrlVideo30SecHigh() {
        return urlVideo30SecHigh;
    }

    public String getUrlVideoHigh() {
        return urlVideoHigh;
    }

    /**
     * Each setter overwrites its field unconditionally, accepting null or empty values, so the
     * last write wins; nothing is synchronized, so threads that share one instance need outside
     * coordination.
     */
    public void setAndroidPackage(String androidPackage) {
        this.androidPackage = androidPackage;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setCampaignGoal(String campaignGoal) {
        this.campaignGoal = campaignGoal;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCampaignType(String campaignType) {
        this.campaignType = campaignType;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setLurl(String lurl) {
        this.lurl = lurl;
    }

    public void setMarket_url(String market_url) {
        this.market_url = market_url;
    }

    public void setMin_ecpm(String min_ecpm) {
        this.min_ecpm = min_ecpm;
    }

    public void setPixelImp(String pixelImp) {
        this.pixelImp = pixelImp;
    }

    public void setRevenueRate(String revenueRate) {
        this.revenueRate = revenueRate;
    }

    public void setRevenueType(String revenueType) {
        this.revenueType = revenueType;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStoreDownloads(String storeDownloads) {
        this.storeDownloads = storeDownloads;
    }

    public void setStoreRating(String storeRating) {
        this.storeRating = storeRating;
    }

    public void setSupportedVersion(String supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    public void setTargetedDevices(String targetedDevices) {
        this.targetedDevices = targetedDevices;
    }

    public void setTargetedOSver(String targetedOSver) {
        this.targetedOSver = targetedOSver;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public void setUrlImgWide(String urlImgWide) {
        this.urlImgWide = urlImgWide;
    }

    public void setUrlVideo(String urlVideo) {
        this.urlVideo = urlVideo;
    }

    public void setUrlVideo30Sec(String urlVideo30Sec) {
        this.urlVideo30Sec = urlVideo30Sec;
    }

    public void setUrlVideo30SecHigh(String urlVideo30SecHigh) {
        this.urlVideo30SecHigh = urlVideo30SecHigh;
    }

    public void setUrlVideoHigh(String urlVideoHigh) {
        this.urlVideoHigh = urlVideoHigh;
    }
}
