/*
 * Single-choice picker with an Auto row followed by one row per server of the current mode,
 * returning the choice to its caller as a result. The result always carries auto, and for a server
 * row also that Server, parcelled from the list.
 */
package com.proxy.free.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.proxy.base.ldvm.AppViewModel;
import com.proxy.base.manager.ConnectModeStore;
import com.proxy.base.model.Server;
import com.proxy.free.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks on a network fetch when the cache is empty; an empty list leaves only the Auto
        // row.
        List<Server> servers = AppViewModel.getServers(ConnectModeStore.getMode());
        Server current = getIntent().getParcelableExtra("server");
        boolean auto = getIntent().getBooleanExtra("auto", true);
        List<String> rows = new ArrayList<>();
        rows.add("Auto");
        int checked = 0;
        for (Server server : servers) {
            rows.add(server.country_name + "    ping " + server.timeOut + " ms");
            // The row index is the server index plus one because of the Auto row; with auto on or
            // no current server, row 0 stays checked. Example: a current host equal to the second
            // server's host checks row 2.
            if (!auto && current != null && server.host.equals(current.host)) {
                checked = rows.size() - 1;
            }
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
        list.setItemChecked(checked, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent().putExtra("auto", position == 0);
            if (position > 0) {
                data.putExtra("server", servers.get(position - 1));
            }
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
