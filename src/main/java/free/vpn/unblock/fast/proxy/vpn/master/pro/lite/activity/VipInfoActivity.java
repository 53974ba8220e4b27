package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import app.vpn.VpnUserState;

import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import account.VipInfo;

/**
 * Shows the VIP expiry date and auto-renew state; both fields keep their layout text when there is
 * no user or VIP info.
 */
public class VipInfoActivity extends BaseActivity {


    @Override
    int getLayoutId() {
        return R.layout.activity_vip_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvValidity = findViewById(R.id.tv_info_value_1);
        TextView tvAutoSub = findViewById(R.id.tv_info_value_2);

        VipInfo vipInfo = VpnUserState.userInfo == null ? null : VpnUserState.userInfo.getVipInfo();
        if (vipInfo != null) {
            // Formatted with Locale.US, so month names are English on every device, for example
            // "Mar 5, 2024".
            tvValidity.setText(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(vipInfo.getExpireTime()));
            tvAutoSub.setText(vipInfo.isAutoRenew() ? "ON" : "OFF");
        }
    }
}
