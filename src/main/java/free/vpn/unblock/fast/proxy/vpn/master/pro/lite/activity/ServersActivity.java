package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

/**
 * Server list of the current protocol; picking one returns it to the caller under EXTRA_SERVER.
 * VIP servers are listed only for VIP users.
 */
public class ServersActivity extends BaseActivity {
    public static final String EXTRA_SERVER = "server";

    private final List<VpnServer> servers = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ServersActivity.class), requestCode);
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_servers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnAgent agent = VpnAgent.getInstance(this);
        servers.addAll(agent.getAllowedServers(agent.getCurrentProtocol()));
        List<String> names = new ArrayList<>();
        for (VpnServer server : servers) {
            names.add(server.country);
        }
        ListView listView = findViewById(R.id.server_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_SERVER, servers.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
