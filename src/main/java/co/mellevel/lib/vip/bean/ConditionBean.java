/*
 * Holds one targeting condition parsed by Gson and resolves its plan text into a single plan name.
 * A plan with several comma-separated "name=weight" entries is treated as a weighted random split.
 * The chosen name is stored in KeyValueStore under a key built from name plus every entry name, so
 * later calls that pass a context return the same choice.
 */
package co.mellevel.lib.vip.bean;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import storage.KeyValueStore;

import java.io.Serializable;
import java.util.Random;

public class ConditionBean implements Serializable {
    @SerializedName("name")
    public String name;

    @SerializedName("user_status")
    public String userStatus;

    @SerializedName("organic")
    public boolean organic = true;

    @SerializedName("plan")
    public String plan;

    @SerializedName("campaign")
    public String campaign;

    @SerializedName("media_source")
    public String mediaSource;

    @SerializedName("country_codes")
    public String countryCodes;

    @SerializedName("condition_name")
    public String conditionName;

    @SerializedName("cancelled")
    public boolean cancelled = false;

    @SerializedName("upgrade")
    public boolean upgrade = false;

    /**
     * Example: plan "a=30%,b=70%" loses its "%" signs and becomes ["a=30", "b=70"]. With name "x"
     * the cache key is "xab". A draw of 0..29 picks "a", and 30..99 picks "b", because the running
     * total 30 is compared with >=. A null or empty plan is returned unchanged.
     */
    public String getPlan(Context context) {
        if (!TextUtils.isEmpty(plan)) {
            String[] plans = plan.replace("%", "").split(",");
            if (plans.length == 1) {
                // A single entry returns its name with any weight dropped, with no random draw and
                // nothing stored.
                return plans[0].split("=")[0].trim();
            }
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(name)) {
                sb.append(name);
            }
            for (String s : plans) {
                String[] split = s.split("=");
                if (split.length > 0 && !TextUtils.isEmpty(split[0])) {
                    sb.append(split[0].trim());
                }
            }
            String key = sb.toString();
            // Without a context there is no lookup and no store, so each call may draw a different
            // plan.
            if (context != null && !TextUtils.isEmpty(key)) {
                String result = KeyValueStore.get(context).getString(key);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
            // An entry with no "=" or a weight that is not an integer throws, is printed and
            // skipped, and adds nothing to the total. If the weights never reach the drawn value,
            // the loop ends, the raw plan string is returned and nothing is stored.
            Random random = new Random();
            int value = random.nextInt(100);
            int valueTemp = 0;
            for (String s : plans) {
                try {
                    String[] split = s.split("=");
                    valueTemp += Integer.parseInt(split[1]);
                    if (valueTemp >= value) {
                        if (context != null && !TextUtils.isEmpty(key)) {
                            KeyValueStore.get(context).putString(key, split[0].trim());
                        }
                        return split[0].trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return plan;
    }

    @Override
    public String toString() {
        return "ConditionBean{" +
                "name='" + name + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", organic=" + organic +
                ", plan='" + plan + '\'' +
                ", campaign='" + campaign + '\'' +
                ", mediaSource='" + mediaSource + '\'' +
                ", countryCodes='" + countryCodes + '\'' +
                ", conditionName='" + conditionName + '\'' +
                ", cancelled=" + cancelled +
                ", upgrade=" + upgrade +
                '}';
    }
}
