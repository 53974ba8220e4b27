package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: sets the layout a screen names (none for 0) and keeps the screen as
 * its context.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;

    abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
    }
}
