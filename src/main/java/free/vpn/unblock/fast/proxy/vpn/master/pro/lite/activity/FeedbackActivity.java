package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import app.util.DeviceInfo;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

/**
 * Lets the user describe a problem and hands it to a mail app with the app version and region.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText input = findViewById(R.id.et_feedback);
        findViewById(R.id.btn_send_feedback).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + DeviceInfo.getVersionCode(this));
            intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + DeviceInfo.getRegion(this));
            try {
                startActivity(intent);
                finish();
            } catch (Exception ignored) {
                // No mail app: the text stays so the user can copy it.
            }
        });
    }
}
