/*
 * Singleton helper for a game-booster feature. It maps the selected VPN server's area name to a
 * fixed game package name, and uses the same area keywords to decide whether a server is a game
 * server. It also reads an on/off flag from remote config and lists launchable apps other than
 * this app and the mapped game. The area checks are lowercase substring tests, so any area
 * containing a keyword matches.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import app.config.RemoteConfigManager;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GameBoosterHelper {
    private static GameBoosterHelper instance;

    /**
     * Creates the instance lazily. The second null check inside the synchronized block stops two
     * threads that both saw null from each creating one.
     */
    public static GameBoosterHelper getInstance() {
        if (instance == null) {
            synchronized (GameBoosterHelper.class) {
                if (instance == null) {
                    instance = new GameBoosterHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty string when no server is selected or no keyword matches. The keywords are
     * tested in order and the first match wins.
     */
    public String getGamePackageName(Context context) {
        VpnServer selectedServer = VpnAgent.getInstance(context).getSelectedServer();
        if (selectedServer == null) {
            return "";
        }

        String packageName = "";
        String key = selectedServer.area.toLowerCase();
        if (key.contains("callduty")) {
            packageName = "com.activision.callofduty.shooter";
        } else if (key.contains("pubglite")) {
            packageName = "com.tencent.iglite";
        } else if (key.contains("pubg")) {
            packageName = "com.tencent.ig";
        } else if (key.contains("lords")) {
            packageName = "com.igg.android.lordsmobile";
        } else if (key.contains("clashclans")) {
            packageName = "com.supercell.clashofclans";
        } else if (key.contains("garena")) {
            packageName = "com.dts.freefireth";
        } else if (key.contains("shelter")) {
            packageName = "com.more.dayzsurvival.gp";
        }
        return packageName;
    }

    /**
     * Uses the same keywords as getGamePackageName. The lite area needs no test of its own,
     * because its name also contains the shorter keyword.
     */
    public boolean isGameServer(VpnServer server) {
        if (server == null) {
            return false;
        }
        String key = server.area.toLowerCase();

        return key.contains("callduty")
                || key.contains("pubg")
                || key.contains("lords")
                || key.contains("clashclans")
                || key.contains("garena")
                || key.contains("shelter");
    }

    /**
     * Returns false when remote config has no game_booster_config object, or when its enable field
     * is missing or not true, since optBoolean defaults to false.
     */
    public boolean isGameBoosterEnabled() {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("game_booster_config");
        if (json == null) {
            return false;
        }

        return json.optBoolean("enable");
    }

    /**
     * Collects the packages that have a launcher activity. The set drops duplicates from apps with
     * several launcher entries, and empty names, this app and the current server's game are left
     * out.
     */
    public Set<String> getLaunchableAppPackages(Context context) {
        Set<String> packages = new HashSet<>();
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
        String packageName = context.getPackageName();
        for (ResolveInfo ri : list) {
            String target = ri.activityInfo.packageName;
            if (TextUtils.isEmpty(target)) {
                continue;
            }
            if (TextUtils.equals(packageName, target)) {
                continue;
            }
            // When nothing matches, getGamePackageName returns "". That never equals a target
            // here, because empty targets were already skipped.
            if (TextUtils.equals(getGamePackageName(context), target)) {
                continue;
            }
            packages.add(target);
        }
        return packages;
    }
}
