package app.state;

import android.app.Activity;

import co.mellevel.lib.stat.StatAgent;

/**
 * Reports the app's moves between foreground and background as events named after the state.
 */
public class AppStateHandler {
    private static final AppStateHandler instance = new AppStateHandler();

    public static AppStateHandler getInstance() {
        return instance;
    }

    public void onAppStateChanged(Activity activity, String state) {
        StatAgent.onEvent(activity, state);
    }
}
