package co.mellevel.lib.vip.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped paywall plan for one scene: which template and template config to show, and how often.
 * scene, condition and plan are filled in after parsing; beans for one scene are chained through next
 * in config order.
 */
public class SceneBean implements Serializable {
    public String scene;
    public String condition;
    public String plan;

    @SerializedName("name")
    public String name;
    @SerializedName("template")
    public int template;
    @SerializedName("config")
    public String config;
    /**
     * Shows allowed in total; a negative value (the default) means no limit.
     */
    @SerializedName("total_count")
    public int totalCount = -1;
    @SerializedName("interval_count")
    public int intervalCount;
    @SerializedName("start_count")
    public int startCount;
    @SerializedName("is_default")
    public boolean isDefault;

    public transient SceneBean next;

    @Override
    public String toString() {
        return "SceneBean{" +
                "scene='" + scene + '\'' +
                ", condition='" + condition + '\'' +
                ", plan='" + plan + '\'' +
                ", name='" + name + '\'' +
                ", template=" + template +
                ", config='" + config + '\'' +
                ", totalCount=" + totalCount +
                ", intervalCount=" + intervalCount +
                ", startCount=" + startCount +
                ", isDefault=" + isDefault +
                ", next=" + (next != null) +
                '}';
    }
}
