/*
 * Runs on the UI thread after a test finishes and writes the trimmed input, the word proxy when
 * the switch is on, and the result into the result view.
 */
package co.mellevel.lib.debug;

class ResultRunnable implements Runnable {
    final TestRunnable testRunnable;
    final String result;

    ResultRunnable(TestRunnable testRunnable, String result) {
        this.testRunnable = testRunnable;
        this.result = result;
    }

    @Override
    public void run() {
        // For example, input " example.com " with the switch on and result ok gives "example.com
        // proxy ok".
        testRunnable.listener.resultView.setText(testRunnable.listener.testInput.getText().toString().trim() +
                (testRunnable.listener.proxySwitch.isChecked() ? " proxy " : " ") +
                result);
    }
}
