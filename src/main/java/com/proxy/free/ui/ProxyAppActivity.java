/*
 * Lists every package that has a launcher activity as checkable rows and keeps the stored set of
 * excluded packages in step with the check marks. A checked row means the package is absent from
 * the set. Each click rereads the set, updates just that package and writes the set back, so no
 * copy of it is kept between clicks.
 */
package com.proxy.free.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.proxy.base.util.SettingsStore;
import com.proxy.free.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Unchecked apps bypass the tunnel
public class ProxyAppActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            // A package with several launcher activities appears once per activity, so it can fill
            // several rows.
            packages.add(info.activityInfo.packageName);
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, packages));
        Set<String> disallowed = SettingsStore.getDisallowedApps();
        for (int i = 0; i < packages.size(); i++) {
            // Rows follow the order of packages, so index i in the list and in packages always
            // name the same package.
            list.setItemChecked(i, !disallowed.contains(packages.get(i)));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            Set<String> apps = SettingsStore.getDisallowedApps();
            // The list view has already toggled the row when this listener runs, so isItemChecked
            // reports the new state.
            if (list.isItemChecked(position)) {
                apps.remove(packages.get(position));
            } else {
                apps.add(packages.get(position));
            }
            SettingsStore.setDisallowedApps(apps);
        });
        setContentView(list);
    }
}
