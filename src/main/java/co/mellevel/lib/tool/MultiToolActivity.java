/*
 * Opens a settings screen that shows one settings fragment and has an up arrow that goes back. Any
 * view passed to bind becomes a hidden trigger that opens the screen after a run of quick clicks.
 * Each listener keeps its own click count and time, so every bound view counts separately.
 */
package co.mellevel.lib.tool;

import co.mellevel.lib.account.oauth.net.request.AuthRequests;
import app.settings.MultiToolSettingsFragment;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MultiToolActivity extends AppCompatActivity {
    public static AuthRequests sharedHelper;

    /**
     * A gap longer than 1000 ms starts the count over at 1. For example, clicks at 0, 500 and 900
     * ms give counts 1, 2 and 3, and a click at 2500 ms resets the count to 1.
     */
    public static void bind(final View target) {
        target.setOnClickListener(new View.OnClickListener() {
            int clickCount = 0;
            long lastClickTime = 0;

            // Counts clicks that come at most one second apart; once seven are counted, the next click opens the tool.
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // The count never drops once it reaches seven, so every later click opens the
                // activity again, however long the gap.
                if (clickCount >= 7) {
                    Context context = target.getContext();
                    // Only an Activity context starts the screen, since the intent carries no
                    // new-task flag; any other context makes the click do nothing.
                    if (context instanceof Activity) {
                        context.startActivity(new Intent(context, MultiToolActivity.class));
                    }
                } else if (lastClickTime == 0 || now - lastClickTime <= 1000) {
                    lastClickTime = now;
                    clickCount++;
                } else {
                    lastClickTime = now;
                    clickCount = 1;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_tool);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Using replace rather than add swaps out any fragment restored into the container after
        // the activity is recreated, so only one settings fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(app.network.ViewIds.layout_container_multi_tool, new MultiToolSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, but the super call still runs afterwards and its result
            // is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
