package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Diagnose event request body, serialized through the SerializedName keys; every setter returns
 * this so calls can be chained.
 */
public class DiagnoseReqBean {
    @SerializedName("app_type")
    private int appType;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("is_vip")
    private boolean vip;
    @SerializedName("activated_at")
    private String activatedAt;

    public DiagnoseReqBean setAppType(int appType) {
        this.appType = appType;
        return this;
    }

    public DiagnoseReqBean setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public DiagnoseReqBean setVip(boolean vip) {
        this.vip = vip;
        return this;
    }

    public DiagnoseReqBean setActivatedAt(String activatedAt) {
        this.activatedAt = activatedAt;
        return this;
    }
}
