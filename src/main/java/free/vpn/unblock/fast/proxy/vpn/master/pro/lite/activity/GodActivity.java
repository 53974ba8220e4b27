package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

/**
 * Screen without a layout whose pauses AppLifecycleCallbacks does not count as the app leaving
 * the foreground.
 */
public class GodActivity extends BaseActivity {

    @Override
    int getLayoutId() {
        return 0;
    }
}
