/*
 * Handles taps on the test button: it keeps the activity and the three test views, shows a start
 * message, and runs a TestRunnable on a new thread so the test does not block the main thread.
 */
package co.mellevel.lib.debug;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

class TestButtonListener implements View.OnClickListener {
    final DebugActivity activity;
    final TextView resultView;
    final EditText testInput;
    final SwitchCompat proxySwitch;

    TestButtonListener(DebugActivity activity, TextView resultView, EditText testInput, SwitchCompat proxySwitch) {
        this.activity = activity;
        this.resultView = resultView;
        this.testInput = testInput;
        this.proxySwitch = proxySwitch;
    }

    @Override
    public void onClick(final View v) {
        // Without a tester, a tap changes nothing, not even the status text.
        if (DebugActivity.tester == null) {
            return;
        }
        resultView.setText("start testing");
        Thread thread = new Thread(new TestRunnable(this));
        thread.start();
    }
}
