/*
 * Carries the parameters of a server-list request as a Gson-serializable bean. Each setter returns
 * this, so a request is built by chaining setters, and the getters read the values back.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ReqServersListBean implements Serializable {

    /**
     * userId defaults to 0 when never set and is still serialized, since it is a primitive.
     */
    @SerializedName("user_id")
    private int userId;
    private List<Integer> protocols;
    @SerializedName("os_lang")
    private String osLang;
    /**
     * Serialized as is_vip; its getter is isIsVip and its setter is setIsVip.
     */
    @SerializedName("is_vip")
    private boolean isVip;
    @SerializedName("user_segment")
    private String userSegment;
    /**
     * activatedAt is a plain String, so the caller chooses its time format.
     */
    @SerializedName("activated_at")
    private String activatedAt;
    @SerializedName("user_ip")
    private String userIp;

    private String country;
    private String imsi;

    public String getActivatedAt() {
        return activatedAt;
    }

    public String getCountry() {
        return country;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOsLang() {
        return osLang;
    }

    public List<Integer> getProtocols() {
        return protocols;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserIp() {
        return userIp;
    }

    public String getUserSegment() {
        return userSegment;
    }

    public boolean isIsVip() {
        return isVip;
    }

    /**
     * Every setter follows this pattern of assigning the field and returning the same instance,
     * e.g. new ReqServersListBean().setUserId(7).setIsVip(true).
     */
    public ReqServersListBean setActivatedAt(String activatedAt) {
        this.activatedAt = activatedAt;
        return this;
    }

    public ReqServersListBean setCountry(String country) {
        this.country = country;
        return this;
    }

    public ReqServersListBean setImsi(String imsi) {
        this.imsi = imsi;
        return this;
    }

    public ReqServersListBean setIsVip(boolean bo) {
        isVip = bo;
        return this;
    }

    public ReqServersListBean setOsLang(String osLang) {
        this.osLang = osLang;
        return this;
    }

    public ReqServersListBean setProtocols(List<Integer> protocols) {
        this.protocols = protocols;
        return this;
    }

    public ReqServersListBean setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public ReqServersListBean setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    public ReqServersListBean setUserSegment(String userSegment) {
        this.userSegment = userSegment;
        return this;
    }

}
