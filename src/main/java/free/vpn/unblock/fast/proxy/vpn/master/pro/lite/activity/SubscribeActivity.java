/*
 * Opens a subscription screen for a given source and reports a purchase back to the caller through
 * the activity result. The launch helpers start this activity for a result with a "source" extra.
 * onCreate and onNewIntent both read that extra and call inflateView, which resolves a SceneBean
 * and picks one of four template views to use as the whole content. The view's close callback sets
 * RESULT_OK only on success and then finishes. Back presses go to the view first.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import app.util.Logger;

import app.vpn.VpnUserState;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.mellevel.lib.vip.bean.SceneBean;
import co.mellevel.lib.vip.control.SubsViewCloseListener;
import co.mellevel.lib.vip.view.TemplateSubsView;

import config.OnlineConfigHelper;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.DescSubsView;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.DetailSubsView;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.PlanListSubsView;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.SimpleSubsView;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.SubsUtils;

public class SubscribeActivity extends BaseActivity {

    private TemplateSubsView subsView;
    private String source;

    @Override
    int getLayoutId() {
        return 0;
    }

    /**
     * Returns false without starting anything when the activity is null, the source is empty, or
     * the scene is not available in the online config; true only means the intent was started.
     */
    public static boolean launch(Activity activity , String source , int requestCode) {
        if (activity == null || TextUtils.isEmpty(source) || !OnlineConfigHelper.isSceneAvailable(activity , source)) {
            return false;
        }

        Intent intent = new Intent(activity , SubscribeActivity.class);
        // The "source" key is the one onCreate and onNewIntent read back.
        intent.putExtra("source", source);
        activity.startActivityForResult(intent , requestCode);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The template view gets the first chance to consume the press; the activity closes
        // normally only when the view returns false or no view was built.
        if (subsView != null && subsView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private void inflateView() {
        FrameLayout frameLayout = findViewById(R.id.layout_container);
        Logger.debug("SubscribeActivity", "inflateView source: " + source);
        // Only main-page sources refresh the scene config before it is read.
        if (SubsUtils.isMainPage(source)) {
            OnlineConfigHelper.refreshSceneConfig(this , source);
        }
        SceneBean sceneBean = OnlineConfigHelper.getSceneBean(this , source);
        // Main pages fall back from the online bean to the fixed bean and then to a built default
        // with template 1 and "config1_1". Any other source has no fallback, so a missing bean
        // finishes the activity.
        if (sceneBean == null && SubsUtils.isMainPage(source)) {
            Logger.debug("SubscribeActivity", "inflateView: getFixSceneConfig");
            sceneBean = OnlineConfigHelper.getFixSceneBean(this , source);
            if (sceneBean == null) {
                Logger.debug("SubscribeActivity", "inflateView: new default SceneBean");
                sceneBean = new SceneBean();
                sceneBean.scene = source;
                sceneBean.template = 1;
                sceneBean.config = "config1_1";
            }
        }
        Logger.info("SubscribeActivity", "inflateView sceneBean: " + sceneBean);
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (sceneBean == null) {
            finish();
            return;
        }

        // Template numbers 1 to 4 map to the four view classes; any other number leaves no view
        // unless the source is a main page. A view built for an earlier intent is not reused.
        subsView = null;
        switch (sceneBean.template) {
            case 1:
                subsView = new SimpleSubsView(this);
                break;
            case 2:
                subsView = new DescSubsView(this);
                break;
            case 3:
                subsView = new PlanListSubsView(this);
                break;
            case 4:
                subsView = new DetailSubsView(this);
                break;
            default:
                Logger.info("SubscribeActivity", "inflateView template is not expect: " + sceneBean.template);
                // Only a main page gets the default bean and a SimpleSubsView here. For example,
                // template 7 on a main page shows the simple view with "config1_1", while on
                // another source subsView stays null and the activity finishes below.
                if (SubsUtils.isMainPage(source)) {
                    Logger.debug("SubscribeActivity", "inflateView: new default SceneBean");
                    sceneBean = new SceneBean();
                    sceneBean.scene = source;
                    sceneBean.template = 1;
                    sceneBean.config = "config1_1";
                    subsView = new SimpleSubsView(this);
                }
                break;
        }

        if (subsView == null) {
            finish();
            return;
        }

        // The listener is attached before the view is shown, so any close reaches onSubsClosed.
        subsView.setOnSubsViewListener(this :: onSubsClosed);
        subsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(subsView);
        subsView.setSceneBean(sceneBean);
    }

    /**
     * Only SUCCESS sets RESULT_OK; any other state finishes with the result left unset.
     */
    private void onSubsClosed(SubsViewCloseListener.SubsState subscribeState) {
        Logger.info("SubscribeActivity", "templateView onDismiss: " + subscribeState);
        if (subscribeState == SubsViewCloseListener.SubsState.SUCCESS) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Unlike launch, this checks neither the source nor scene availability and returns nothing. An
     * active VIP user is sent to VipInfoActivity with the same request code and no source extra.
     */
    public static void launchSubscribe(Activity activity , String source , int requestCode) {
        if (activity == null) {
            return;
        }

        if (VpnUserState.isVipActive()) {
            activity.startActivityForResult(new Intent(activity , VipInfoActivity.class), requestCode);
        } else {
            Intent intent = new Intent(activity , SubscribeActivity.class);
            intent.putExtra("source", source);
            activity.startActivityForResult(intent , requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves source null, and that value goes to the config lookups as it is.
        source = getIntent().getStringExtra("source");
        inflateView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent is not called, so getIntent still returns the first intent, while source and
        // the view follow the new one.
        if (intent != null) {
            source = intent.getStringExtra("source");
            Logger.debug("SubscribeActivity", "onNewIntent source: " + source);
            inflateView();
        }
    }
}
