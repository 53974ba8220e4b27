package co.mellevel.lib.tester;

import android.app.Activity;

/**
 * The test the debug screen's test button runs off the main thread; its result is shown on the
 * screen.
 */
public interface DebugTester {
    String runTest(Activity activity, String input, boolean useProxy);
}
