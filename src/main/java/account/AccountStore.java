/*
 * Persists the linked third-party account, the OAuth token, the device list and the maximum bind
 * count in a key-value store opened under a fixed id. Public static fields sit alongside the
 * store, and other code reads and writes them directly. Instances come only from
 * getInstance(Context), which also opens the shared prefs store that every instance method uses.
 * saveThirdAccount and getThirdAccount use the same six keys, and clearAccount removes exactly
 * those, leaving the token, devices and max bind count in place.
 */
package account;

import app.vpn.VpnSettings;

import android.content.Context;

import com.mellevel.spkv.SpKV;

import java.util.List;

public class AccountStore {

    public static String devices = "";
    public static List deviceList;

    private static AccountStore instance;
    private static SpKV prefs;

    public static int bindCount;
    public static int platformType;
    public static int state = 1;

    /** Plan of the account that refused a binding (the "errors" part of a refusal). */
    public static String productId;
    public static int platform;
    public static int level;
    public static int maxBind;

    private AccountStore() {
    }

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) {
                    instance = new AccountStore();
                }
            }
        }

        if (prefs == null) {
            synchronized (VpnSettings.class) {
                if (prefs == null) {
                    try {
                        // If the store library is not yet initialized, openWithId throws
                        // IllegalStateException; the catch initializes it with the given context
                        // and then opens the store again.
                        prefs = SpKV.openWithId("com.inconnecting.oauth");
                    } catch (IllegalStateException e) {
                        SpKV.initialize(context);
                        prefs = SpKV.openWithId("com.inconnecting.oauth");
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Afterwards getThirdAccount returns null, because platform_uid is gone.
     */
    public void clearAccount(){
        prefs.edit().remove("current_bind_count").remove("uid")
                .remove("platform_type").remove("social_uid")
                .remove("task_id").remove("platform_uid")
                .apply();
    }

    public String getOauthToken() {
        return prefs.decodeString("oauth_token", "");
    }

    /**
     * The linked account's uid, or "" when no account is linked.
     */
    public String getAccountId() {
        return prefs.decodeString("platform_uid", "");
    }

    public String getSocialUidValue() {
        return prefs.decodeString("social_uid", "");
    }
    /**
     * Returns null when platform_uid is missing or empty; otherwise missing keys fall back to 0
     * for the bind count, 4 for the type and "" for the strings.
     */
    public ThirdAccount getThirdAccount() {
        String account = prefs.decodeString("platform_uid", "");
        if ("".equals(account)){
            return null;
        }
        ThirdAccount thirdAccount = new ThirdAccount();
        thirdAccount.setBoundCount(prefs.decodeInt("current_bind_count", 0));
        thirdAccount.setSocialUid(prefs.decodeString("uid", ""));
        thirdAccount.setType(prefs.decodeInt("platform_type", 4));
        thirdAccount.setSocialUid(prefs.decodeString("social_uid", ""));
        thirdAccount.setTaskId(prefs.decodeString("task_id", ""));
        thirdAccount.setAccount(prefs.decodeString("platform_uid", ""));

        return thirdAccount;
    }



    /**
     * The account string is stored as platform_uid, which is the key that getAccountId and
     * getThirdAccount check to tell whether an account is linked.
     */
    public void saveThirdAccount(ThirdAccount thirdAccount) {
        prefs.edit().putInt("current_bind_count", thirdAccount.getBoundCount())
                .putString("uid", thirdAccount.getSocialUid())
                .putInt("platform_type", thirdAccount.getType())
                .putString("social_uid", thirdAccount.getSocialUid())
                .putString("task_id", thirdAccount.getTaskId())
                .putString("platform_uid", thirdAccount.getAccount())
                .apply();
    }

    public void saveDevices(String devices) {
        prefs.edit().putString("devices", devices).apply();
    }

    public void saveMaxBindCount(int maxBindCount) {
        prefs.edit().putInt("max_bind_count", maxBindCount).apply();
    }

    public void saveOauthToken(String oauthToken) {
        prefs.edit().putString("oauth_token", oauthToken).apply();
    }
}
