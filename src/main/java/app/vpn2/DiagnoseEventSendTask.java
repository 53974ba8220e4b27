/*
 * Low-priority runnable that posts one diagnose report through ReportApiDelegate and then calls
 * the optional Callback. With a DiagnoseReqBean in request, it stamps the bean with the app type,
 * user id, VIP state and activation time, then serialises it. Otherwise it builds a JSON object
 * around message with user, app, network, SIM, list-group, server and version details. The static
 * sending flag, read through isSending, is raised on construction and lowered just before the
 * callback.
 */
package app.vpn2;

import app.api2.ReportApiDelegate;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.Logger;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DiagnoseReqBean;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import org.json.JSONObject;

public class DiagnoseEventSendTask implements Runnable, Prioritized {
    /**
     * Shared by all instances. It is raised whenever any instance is built or starts, and any one
     * instance finishing clears it, even if another is still pending.
     */
    private static boolean sending;
    private final Context context;
    private DiagnoseReqBean request;
    private String message;
    private final Callback callback;

    public DiagnoseEventSendTask(Context context, String message, Callback callback) {
        this.context = context.getApplicationContext();
        this.message = message;
        this.callback = callback;
        sending = true;
    }

    public static boolean isSending() {
        return sending;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        // Raised again at the start, because another instance finishing after this one was built
        // would have cleared it.
        sending = true;
        if (request != null) {
            request.setAppType(VpnHelper.getAppType(context))
                    .setUserId(VpnUserState.userInfo.userId)
                    .setVip(VpnUserState.isVipActive())
                    .setActivatedAt(VpnUserState.userInfo.activatedAt);
            String diagnoseReq = JsonUtil.toJson2(request);
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.warn("SendDiagnoseEventTask", "DiagnoseEventSendTask request %s", diagnoseReq);
            }

            // Success means any non-null response. It is only logged and does not change whether
            // the callback runs.
            boolean success = ReportApiDelegate.sendDiagnoseEvent(context, diagnoseReq) != null;
            Logger.warn("SendDiagnoseEventTask", "DiagnoseEventSendTask %s", success);
            // The flag is cleared before onDone, so a callback that checks isSending sees false.
            sending = false;
            if (callback != null) {
                callback.onDone();
            }
        } else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("message", message);
                obj.put("user_id", VpnUserState.userInfo.userId);
                obj.put("app_type", String.valueOf(VpnHelper.getAppType(context)));
                obj.put("User-Agent", VpnHelper.buildUserAgent(context));
                obj.put("net_type", DeviceInfo.getNetworkInfo(context));

                String simIso = DeviceInfo.getSimOperator(context);
                // sim_isp and list_group are added only when non-empty, so the server may receive
                // the object without them.
                if (!TextUtils.isEmpty(simIso)) {
                    obj.put("sim_isp", simIso);
                }
                String userGroup = VpnSettings.getUserGroup(context);
                if (!TextUtils.isEmpty(userGroup)) {
                    obj.put("list_group", userGroup);
                }

                // remote_addr is the selected server's host. It is added only when a server is
                // selected and its host is non-empty.
                if (VpnAgent.getInstance(context).getSelectedServer() != null
                        && !TextUtils.isEmpty(VpnAgent.getInstance(context).getSelectedServer().host)) {
                    obj.put("remote_addr", VpnAgent.getInstance(context).getSelectedServer().host);
                }

                obj.put("app_ver_code", DeviceInfo.getVersionCode(context));

                // The request body is logged only when DEBUG logging is enabled, even though it is
                // written at warn level.
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.warn("SendDiagnoseEventTask", "DiagnoseEventSendTask request %s", obj.toString());
                }

                boolean success = ReportApiDelegate.sendDiagnoseEvent(context, obj.toString()) != null;
                Logger.warn("SendDiagnoseEventTask", "DiagnoseEventSendTask %s", success);
                sending = false;
                if (callback != null) {
                    callback.onDone();
                }
            } catch (Throwable e) {
                // An exception here still resets the flag and reports completion to the callback.
                Logger.errorWithThrowable("SendDiagnoseEventTask", e, "DiagnoseEventSendTask Exception");
                sending = false;
                if (callback != null) {
                    callback.onDone();
                }
            }
        }
    }

    /**
     * In the JSON branch it is called once per run after success, failure or a caught exception;
     * in the bean branch it is called after the send returns.
     */
    public interface Callback {
        void onDone();
    }
}
