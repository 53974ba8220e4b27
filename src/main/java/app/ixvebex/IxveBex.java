/*
 * Gives static access to a key-value store that is opened on first use under the id "sign_data".
 * It holds sign info, a rewarded-minutes value with the time it was saved, and a pending-reward
 * flag. The store and the sign info are cached in static fields, so getSignInfo reads storage only
 * while the cache is null. saveSignInfo updates both the cache and storage.
 */
package app.ixvebex;

import android.content.Context;

import co.mellevel.lib.ad.rewarded.RewardedConfig;
import co.mellevel.lib.sign.SignInfo;

import com.mellevel.spkv.SpKV;

public abstract class IxveBex {
    private static SpKV store;
    private static SignInfo signInfo;

    public static int getRewardedMinutes(Context context) {
        // Falls back to RewardedConfig.getTimeoutSeconds() while no value has been saved under
        // this key.
        return getStore(context).decodeInt("platform_rewarded_minutes", RewardedConfig.getTimeoutSeconds());
    }

    public static SignInfo getSignInfo(Context context) {
        // If the lookup yields null the cache stays empty, so the next call reads the store again.
        if (signInfo == null) {
            signInfo = getStore(context).getObject("sign_info", SignInfo.class);
        }
        return signInfo;
    }

    public static SpKV getStore(Context context) {
        if (store == null) {
            synchronized (IxveBex.class) {
                try {
                    store = SpKV.openWithId("sign_data");
                } catch (IllegalStateException e) {
                    // the store was not initialized yet
                    SpKV.initialize(context);
                    store = SpKV.openWithId("sign_data");
                }
            }
        }
        return store;
    }

    public static long getRewardTimestamp(Context context) {
        return getStore(context).decodeLong("verify_reward_timestamp");
    }

    public static boolean isPendingReward(Context context) {
        return getStore(context).decodeBool("pending_reward");
    }

    public static void saveSignInfo(Context context, SignInfo info) {
        signInfo = info;
        getStore(context).putObject("sign_info", info);
    }

    public static void saveRewardMinutes(Context context, int minutes) {
        SpKV kv = getStore(context);
        kv.encode("platform_rewarded_minutes", minutes);
        // Saves wall-clock milliseconds next to the minutes; getRewardTimestamp reads this value
        // back.
        kv.encode("verify_reward_timestamp", System.currentTimeMillis());
    }

    public static void setPendingReward(Context context, boolean pending) {
        getStore(context).encode("pending_reward", pending);
    }
}
