/*
 * Hidden diagnostics screen with switches for native and general logging, a push-token fetch, a
 * test run through the static DebugTester, and a button that mails the app's text log files.
 * bindDebugTrigger stores the key-value store in the static prefs field before starting the
 * screen, and setupViews then reads and writes that same store for the switch states, so the
 * trigger must run before this screen is created. The test button hands off to TestButtonListener,
 * which runs the test on a background thread and posts the result back to this screen.
 */
package co.mellevel.lib.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import app.util.DeviceInfo;
import app.util.Logger;
import co.mellevel.lib.tester.DebugTester;

import com.mellevel.spkv.SpKV;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;

public class DebugActivity extends AppCompatActivity {

    /**
     * Holds the switch states; bindDebugTrigger assigns it before launching, and setupViews uses
     * it directly, so it must be set before onCreate runs.
     */
    public static SpKV prefs;
    /**
     * When null, TestButtonListener ignores taps on the test button.
     */
    public static DebugTester tester;

    public static void bindDebugTrigger(View view, final SpKV kv) {
        // Opens the debug screen after the view has been tapped quickly several times
        view.setOnClickListener(new View.OnClickListener() {
            int clickCount = 0;
            long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Taps within a second of the previous one build up the count: seven such taps
                // bring it to 7, and the eighth tap opens the screen. The count is not reset after
                // launching, so each later tap opens the screen again.
                if (clickCount >= 7) {
                    Context activity = view.getContext();
                    // The store is only handed over and the screen started when the view's context
                    // is an Activity, so startActivity runs from an activity context.
                    if (activity instanceof Activity) {
                        prefs = kv;
                        activity.startActivity(new Intent(activity, DebugActivity.class));
                    }
                } else {
                    // A gap of over 1000 ms restarts counting, and the tap that restarts it counts
                    // as 1. The first tap skips this check because lastClickTime is still 0.
                    if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime > 1000) {
                        clickCount = 0;
                    }
                    lastClickTime = System.currentTimeMillis();
                    clickCount++;
                }
            }
        });
    }

    /**
     * Sends the given recipient, CC address, subject and body through a send-multiple chooser, and
     * attaches every file in the app's external files directory whose name ends in txt.
     */
    public static void sendLogEmail(final Context context, String email, String legalEmail, String subject, String emailContent) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        shareIntent.putExtra(Intent.EXTRA_CC, new String[]{legalEmail});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        File folder = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the chooser then
        // opens with an empty attachment list.
        if (folder != null) {
            File[] files = folder.listFiles();
            for (File it : files) {
                // The test is made on the whole path string, so any name ending in txt matches,
                // with or without a dot before it.
                if (it.toString().endsWith("txt")) {
                    Uri fileUri = Uri.fromFile(it);
                    uris.add(fileUri);
                }
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(shareIntent, "Send mail..."));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        setupViews();
    }

    private void setupViews() {
        // Each switch restores its state from prefs and writes every change back under the same
        // key, so the choice is kept across visits to the screen.
        SwitchCompat logNativeSwitch = (SwitchCompat) findViewById(R.id.nativeLogSwitch);
        logNativeSwitch.setChecked(prefs.decodeBool("log_native_enable"));
        logNativeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.encode("log_native_enable", isChecked);
                // Turning the switch on calls Logger.enableNativeLog with this activity; turning
                // it off only clears the flag.
                if (isChecked) {
                    Logger.enableNativeLog(DebugActivity.this);
                } else Logger.nativeLogEnabled = false;
            }
        });

        SwitchCompat logSwitch = (SwitchCompat) findViewById(R.id.logSwitch);
        logSwitch.setChecked(prefs.decodeBool("log_enable"));
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.encode("log_enable", isChecked);
                if (isChecked) {
                    // On passes Log.VERBOSE, the lowest Android priority; off passes Log.ASSERT,
                    // the highest, rather than a separate off value.
                    Logger.setLogLevel(Log.VERBOSE);
                } else {
                    Logger.setLogLevel(Log.ASSERT);
                }
            }
        });

        findViewById(R.id.pushTokenButton).setOnClickListener(view-> fetchPushToken(view));

        final EditText inputEdit = findViewById(R.id.testInputEdit);
        final SwitchCompat enabledProxySwitch = findViewById(R.id.proxySwitch);
        final TextView resultView = findViewById(R.id.testResultText);
        View runButton = findViewById(R.id.testButton);
        // The listener keeps these views and reads the input and switch when a test runs, not now.
        runButton.setOnClickListener(new TestButtonListener(this, resultView, inputEdit, enabledProxySwitch));

        findViewById(R.id.sendLogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CC address is empty, and the subject and body are both the fixed word log.
                sendLogEmail(DebugActivity.this, "devlogs@mail.example", "", "log", "log");
            }
        });
    }

    private void fetchPushToken(View view) {
        // Without Firebase the request is skipped and only a log line is written.
        if (!DeviceInfo.hasFirebase(this)) {
            Logger.info("TAG-BlockTestManager", "Firebase Messaging block, reportFirebaseToken() SKIP");
            return;
        }
        // getToken completes asynchronously; the token is only written to logcat, and nothing on
        // the screen changes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task -> {
            if (!task.isSuccessful()) {
                Log.w("DebugActivity", "get token failed", task.getException());
                return;
            }
            // An exception while reading the result is logged the same way as a failed task.
            try {
                String token = task.getResult();
                Log.i("DebugActivity", "current push token is :" + token);
            } catch (Exception ex) {
                Log.w("DebugActivity", "get token failed", ex);
            }
        }));
    }

}
