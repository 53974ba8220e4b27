/*
 * Builds and posts one VPN status notification, choosing its title, body text, small icon, tap
 * intent and buttons from an integer status code, and can put the calling Service in the
 * foreground with it. showStatusNotification and updateForegroundNotification run the same chain
 * of helpers, share a lazily fetched NotificationManager, the icon cache and one notification id,
 * and are synchronized on the class. The static flag isDisconnectActionAllowed is written only in
 * the static initializer and in showStatusNotification, and the title, icon, intent and button
 * helpers read it, so the update path follows whatever the last show call left. A stored setting
 * decides whether status -1 may be shown and whether the separate notify service may start.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNotifyReceiver;
import co.mellevel.lib.VpnNotifyService;
import co.mellevel.lib.model.VpnServer;

import app.resource4.Colors;

import app.resource4.Strings;

import app.util.DeviceInfo;

import app.util.Logger;

import vpn.NotificationChannelFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * VPN status notification helper.
 */
public abstract class VpnNotificationHelper {
    /**
     * Picked once per process between 2000 and 4999: nextInt(3000) yields 0 to 2999, and 2000 is
     * added. Every notify and startForeground call here uses this id, so each call replaces the
     * previous status notification.
     */
    private static final int notificationId;
    /**
     * Activity class opened by taps and buttons. It has to be set through setServiceClass before
     * any notification is built, because buildContentIntent creates its Intent from it.
     */
    private static Class serviceClass;
    private static NotificationManager notificationManager;
    private static Random random;
    /**
     * Maps "connected", "connecting" and "logo" to drawable ids looked up by resource name; names
     * with no matching resource get no entry.
     */
    private static final Map iconCache;
    private static boolean isDisconnectActionAllowed;

    static {
        random = new Random(System.currentTimeMillis());
        notificationId = random.nextInt(3000) + 2000;
        iconCache = new HashMap();
        isDisconnectActionAllowed = false;
    }

    private static void loadIcons(Context context) {
        Map map = iconCache;
        // The lookup runs only while the cache is empty. Once any icon is found, the scan is not
        // repeated; if none exist, it runs again on every call.
        if (map.isEmpty()) {
            int idIdentifier = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable", context.getPackageName());
            if (idIdentifier != 0) {
                map.put("connected", idIdentifier);
            }
            int idIdentifier2 = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", context.getPackageName());
            if (idIdentifier2 != 0) {
                map.put("connecting", idIdentifier2);
            }
            int idIdentifier3 = context.getResources().getIdentifier("icon_master", "drawable", context.getPackageName());
            if (idIdentifier3 != 0) {
                map.put("logo", idIdentifier3);
            }
        }
    }

    public static void startNotifyService(Context context) {
        try {
            // Nothing starts when the notify service is already running or the setting is off. API
            // 26 and later use startForegroundService and mark the intent with a
            // foreground_service extra.
            if (VpnAgent.getInstance(context).isServiceRunning() || !isDisconnectNotifyAllowed(context)) {
                return;
            }
            Intent intent = new Intent(context, VpnNotifyService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                intent.putExtra("foreground_service", true);
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.error("VpnNotificationHelper", "deliverDisconnectNotify, exception:" + e.getMessage());
            DeviceInfo.reportError(e);
        }
    }

    public static void disableDisconnectNotify(Context context) {
        VpnSettings.setIntValue(context, "allow_disconnect_notify", 0);
        // With the setting at 0, later startNotifyService calls return without starting the
        // service again.
        context.stopService(new Intent(context, VpnNotifyService.class));
    }

    public static void enableDisconnectNotify(Context context) {
        // The setting has to be stored first: startNotifyService reads it and would return without
        // starting anything while it is still 0.
        VpnSettings.setIntValue(context, "allow_disconnect_notify", 1);
        startNotifyService(context);
    }

    private static CharSequence buildActionText(Context context, int i) {
        SpannableString spannableString = new SpannableString(context.getString(i));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, Colors.notification_action_text_color)), 0, spannableString.length(), 33);
        return spannableString;
    }

    private static String buildContentText(Context context, int i, String... strArr) {
        // Body text by status: -2 gives a change-location hint and -1 a connect prompt. 0, 13 and
        // 15 give the disconnected text; 2 to 7 and 10 give a connecting text whose wording
        // depends on the kill switch. 8 gives the connected text with the server label plus the
        // first extra; 12 and 14 give the older connected text; any other code gives "starting".
        // For example, status 8 with extra "x" gives the formatted message, a space, then "x".
        if (i == -2) {
            return context.getString(Strings.change_location_to_fix_the_problem);
        }
        if (i != -1) {
            if (i != 0 && i != 13 && i != 15) {
                if (i != 2 && i != 3 && i != 4 && i != 5 && i != 6 && i != 7 && i != 10) {
                    if (i == 8) {
                        try {
                            // If formatting with the extra throws, the trace is printed and the
                            // message is rebuilt below without it.
                            if (strArr != null && strArr.length > 0) {
                                return context.getString(Strings.notify_connected_msg_new, buildServerLabel(context)) + " " + strArr[0];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return context.getString(Strings.notify_connected_msg_new, buildServerLabel(context));
                    }
                    if (i != 12 && i != 14) {
                        return context.getString(Strings.state_starting);
                    }
                } else {
                    if (VpnSettings.isKillSwitch(context)) {
                        return context.getString(Strings.connecting_kill_msg, buildServerLabel(context));
                    }
                    return context.getString(Strings.connecting_nokill_msg, buildServerLabel(context));
                }
            } else {
                return context.getString(Strings.notify_disconnected_msg_new);
            }
            return context.getString(Strings.notify_connected_msg, buildServerLabel(context));
        }
        return context.getString(Strings.connect_to_browse_your_favorite_content);
    }

    private static PendingIntent buildContentIntent(Context context, int i, String... strArr) {
        try {
            // Any exception while building makes this return null, which leaves the notification
            // without a tap action.
            Intent intent = new Intent(context, serviceClass);
            intent.addFlags(67108864);
            if (strArr != null && strArr.length > 0) {
                intent.putExtra("action", strArr[0]);
            }
            // Extras by status: -2 "connected_slow", 0 "disconnected_auto", 2 to 4 "connecting", 8
            // "connected", and -1 "disconnected" with result "connect", the last only while the
            // flag is set. Each of these also sets user_click_notification_tray; other codes carry
            // only the "action" extra.
            if (i == -2) {
                intent.putExtra("user_click_notification_tray", true);
                intent.putExtra("source", "connected_slow");
            } else if (i != -1) {
                if (i != 0) {
                    if (i != 2 && i != 3 && i != 4) {
                        if (i == 8) {
                            intent.putExtra("user_click_notification_tray", true);
                            intent.putExtra("source", "connected");
                        }
                    } else {
                        intent.putExtra("user_click_notification_tray", true);
                        intent.putExtra("source", "connecting");
                    }
                } else {
                    intent.putExtra("user_click_notification_tray", true);
                    intent.putExtra("source", "disconnected_auto");
                }
            } else if (isDisconnectActionAllowed) {
                intent.putExtra("user_click_notification_tray", true);
                intent.putExtra("source", "disconnected");
                intent.putExtra("result", "connect");
            }
            // The status code is the request code, so each status keeps its own PendingIntent: the
            // -2 intent aimed at "server" does not overwrite the status 8 intent aimed at "home".
            return PendingIntent.getActivity(context, i, intent, 201326592);
        } catch (Exception e) {
            return null;
        }
    }

    private static String buildServerLabel(Context context) {
        VpnServer selectedServer = VpnAgent.getInstance(context).getSelectedServer();
        if (selectedServer == null) {
            return "";
        }
        String str = selectedServer.country;
        if (!TextUtils.isEmpty(selectedServer.area)) {
            // Only the part of area before the first "@#" is shown. For example, country "DE" with
            // area "Berlin@#2" yields "DE-Berlin", or "DE-" plus the optimized_for text around
            // "Berlin" for a restricted server. With no selected server the label is empty.
            String str2 = selectedServer.area.split("@#")[0];
            if (VpnHelper.isRestrictedServer(selectedServer)) {
                return str + "-" + context.getString(Strings.optimized_for, str2);
            }
            return str + "-" + str2;
        }
        return str;
    }

    public static boolean isDisconnectNotifyAllowed(Context context) {
        // The default is 0, so disconnect notices stay off until enableDisconnectNotify stores 1.
        return VpnSettings.getIntValueWithDefault(context, "allow_disconnect_notify", 0) == 1;
    }

    private static boolean shouldShowNotification(Context context, int i) {
        // Only status -1 depends on the setting; every other status is allowed.
        if (i == -1) {
            if (isDisconnectNotifyAllowed(context)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static void setServiceClass(Class cls) {
        serviceClass = cls;
    }

    private static void addActions(Context context, NotificationCompat.Builder builder, PendingIntent pendingIntent, int i) {
        // Buttons by status: -2 change location; -1 connect plus ignore, only while the flag is
        // set; 0 reconnect; 8 one button labelled with the state_disconnected string. Other codes
        // get none. Every button except ignore reuses the content PendingIntent.
        if (context != null) {
            if (i != -2) {
                if (i != -1) {
                    if (i != 0) {
                        if (i == 8) {
                            builder.addAction(0, buildActionText(context, Strings.state_disconnected), pendingIntent);
                            return;
                        }
                        return;
                    }
                    builder.addAction(0, buildActionText(context, Strings.reconnect), pendingIntent);
                    return;
                }
                if (isDisconnectActionAllowed) {
                    builder.addAction(0, buildActionText(context, Strings.connect), pendingIntent);
                    // The ignore button sends a broadcast to VpnNotifyReceiver with notification=1
                    // and request code 1, so it is separate from the activity intents.
                    Intent intent = new Intent().setClass(context, VpnNotifyReceiver.class);
                    intent.putExtra("notification", 1);
                    builder.addAction(0, buildActionText(context, Strings.notify_text_ignore), PendingIntent.getBroadcast(context, 1, intent, 201326592));
                    return;
                }
                return;
            }
            builder.addAction(0, buildActionText(context, Strings.change_location), pendingIntent);
        }
    }

    private static void setContentTitle(Context context, NotificationCompat.Builder builder, int i) {
        String string;
        if (builder != null && context != null) {
            // Titles by status: -2 slow speed; -1 a disconnected title while the flag is set,
            // otherwise empty; 0, 13 and 15 disconnected; 8, 12 and 14 connected. Any other code
            // gets the kill-switch title, or else the connecting title, which is formatted with
            // the server label only when it contains "%s".
            if (i != -2) {
                if (i != -1) {
                    if (i != 0) {
                        if (i != 8) {
                            if (i != 12 && i != 14) {
                                if (i != 13 && i != 15) {
                                    if (VpnSettings.isKillSwitch(context)) {
                                        string = context.getString(Strings.state_kill_switch_notification_title);
                                    } else {
                                        string = context.getString(Strings.state_connecting);
                                        if (string.contains("%s")) {
                                            string = String.format(string, buildServerLabel(context));
                                        }
                                    }
                                } else {
                                    string = context.getString(Strings.notify_disconnected_title);
                                }
                            } else {
                                string = context.getString(Strings.notify_connected_title);
                            }
                        } else {
                            string = context.getString(Strings.notify_connected_title);
                        }
                    } else {
                        string = context.getString(Strings.notify_disconnected_title);
                    }
                } else if (isDisconnectActionAllowed) {
                    string = context.getString(Strings.turbo_vpn_disconnected);
                } else {
                    string = "";
                }
            } else {
                string = context.getString(Strings.feel_speed_slow);
            }
            builder.setContentTitle(string);
        }
    }

    private static void setLargeIcon(NotificationCompat.Builder builder) {
        // Sets the small icon: the logo while the flag is set, otherwise connecting with connected
        // as fallback. If the chosen cache entry is missing, no icon is set here.
        if (isDisconnectActionAllowed) {
            Map map = iconCache;
            if (map.containsKey("logo")) {
                builder.setSmallIcon((Integer) map.get("logo"));
                return;
            }
            return;
        }
        Map map2 = iconCache;
        if (map2.containsKey("connecting")) {
            builder.setSmallIcon((Integer) map2.get("connecting"));
        } else if (map2.containsKey("connected")) {
            builder.setSmallIcon((Integer) map2.get("connected"));
        }
    }

    public static synchronized void showStatusNotification(Context context, int i, String... strArr) {
        // If logging for status 8 throws, the error is reported and nothing is posted.
        if (i == 8) {
            try {
                Logger.debug("VpnNotificationHelper", "vpnStatus:" + i);
            } catch (Throwable th) {
                DeviceInfo.reportError(th);
                return;
            }
        }
        if (context == null) {
            return;
        }
        try {
            // With disconnect notices off, status -1 cancels this app's notifications instead of
            // posting one.
            if (i == -1 && !isDisconnectNotifyAllowed(context)) {
                Logger.info("VpnNotificationHelper", "Disallow disconnect notify, skip...");
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService("notification");
                }
                NotificationManager notificationManager2 = notificationManager;
                if (notificationManager2 != null) {
                    notificationManager2.cancelAll();
                    return;
                }
                return;
            }
            // Because of the return above, this stores true for every status that reaches it, and
            // the helpers below read that value.
            isDisconnectActionAllowed = shouldShowNotification(context, i);
            loadIcons(context);
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService("notification");
            }
            if (notificationManager == null) {
                return;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "VPN Service");
            builder.setColor(ContextCompat.getColor(context, Colors.notification_action_text_color));
            setContentTitle(context, builder, i);
            setLargeIcon(builder);
            String buildContentText = (strArr == null || strArr.length <= 0) ? buildContentText(context, i) : buildContentText(context, i, strArr);
            builder.setContentText(buildContentText);
            builder.setVisibility(1);
            // Status -2 sends taps to "server" and every other status to "home"; the same
            // PendingIntent also backs most buttons.
            PendingIntent buildContentIntent = i != -2 ? buildContentIntent(context, i, "home") : buildContentIntent(context, i, "server");
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(buildContentText));
            builder.setContentIntent(buildContentIntent);
            addActions(context, builder, buildContentIntent, i);
            builder.setOnlyAlertOnce(true);
            // Only the slow-connection notice (-2) can be swiped away.
            builder.setOngoing(i != -2);
            builder.setColor(context.getResources().getColor(Colors.notification_bg_color));
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(1);
            // On API 26 and later the channel is created on every call, with the id the builder
            // uses and with lights, vibration and sound turned off.
            if (Build.VERSION.SDK_INT >= 26) {
                String string = context.getString(Strings.channel_connection_status_name);
                ChannelCompat.initialize();
                NotificationChannel createChannel = NotificationChannelFactory.createChannel("VPN Service", string, 3);
                createChannel.enableLights(false);
                createChannel.enableVibration(false);
                createChannel.setVibrationPattern(new long[]{0});
                createChannel.setSound(null, null);
                notificationManager.createNotificationChannel(createChannel);
                builder.setChannelId("VPN Service");
            }
            builder.setCategory("service");
            builder.setLocalOnly(true);
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
            // When called from a Service, the same id and notification make it the foreground
            // notification; API 34 and later also pass a service type argument.
            if (context instanceof Service) {
                Service service = (Service) context;
                if (Build.VERSION.SDK_INT >= 34) {
                    service.startForeground(notificationId, notification, 1073741824);
                } else {
                    service.startForeground(notificationId, notification);
                }
            }
        } catch (Throwable th) {
            DeviceInfo.reportError(th);
        }
    }

    public static synchronized void updateForegroundNotification(Context context, int i) {
        // Only a Service context is handled; other contexts return at once. This path leaves the
        // flag untouched, passes no extras (so status 8 text has no suffix) and sets no big-text
        // style, timestamp, priority or visibility.
        if (!(context instanceof Service)) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService("notification");
        }
        if (notificationManager == null) {
            return;
        }
        loadIcons(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "VPN Service");
        builder.setColor(ContextCompat.getColor(context, Colors.notification_action_text_color));
        setContentTitle(context, builder, i);
        setLargeIcon(builder);
        builder.setContentText(buildContentText(context, i)).setCategory("service").setLocalOnly(true);
        PendingIntent buildContentIntent = buildContentIntent(context, i, i == -2 ? "server" : "home");
        builder.setContentIntent(buildContentIntent);
        addActions(context, builder, buildContentIntent, i);
        builder.setOnlyAlertOnce(true).setOngoing(i != -2).setColor(context.getResources().getColor(Colors.notification_bg_color));
        if (Build.VERSION.SDK_INT >= 26) {
            String string = context.getString(Strings.channel_connection_status_name);
            ChannelCompat.initialize();
            NotificationChannel createChannel = NotificationChannelFactory.createChannel("VPN Service", string, 3);
            createChannel.enableLights(false);
            createChannel.enableVibration(false);
            createChannel.setVibrationPattern(new long[]{0});
            createChannel.setSound(null, null);
            notificationManager.createNotificationChannel(createChannel);
            builder.setChannelId("VPN Service");
        }
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
        if (Build.VERSION.SDK_INT >= 34) {
            ((Service) context).startForeground(notificationId, notification, 1073741824);
        } else {
            ((Service) context).startForeground(notificationId, notification);
        }
    }
}
