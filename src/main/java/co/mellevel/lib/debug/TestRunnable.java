/*
 * Background body of a test run: passes the trimmed input and the proxy switch state to
 * DebugActivity.tester, then posts a ResultRunnable to the UI thread, where the views may be
 * changed.
 */
package co.mellevel.lib.debug;

class TestRunnable implements Runnable {
    final TestButtonListener listener;

    TestRunnable(TestButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String result = DebugActivity.tester.runTest(listener.activity,
                listener.testInput.getText().toString().trim(),
                listener.proxySwitch.isChecked());
        listener.activity.runOnUiThread(new ResultRunnable(this, result));
    }
}
