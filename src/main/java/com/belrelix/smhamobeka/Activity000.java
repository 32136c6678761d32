package com.belrelix.smhamobeka;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start screen: lists the audio screens by title and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
		List<CharSequence> titles = new ArrayList<>();
		PackageManager pm = getPackageManager();
		for (String name : getResources().getStringArray(R.array.activity_000_screens)) {
			try {
				titles.add(pm.getActivityInfo(new ComponentName(this, name), 0).loadLabel(pm));
				screens.add(name);
			} catch (PackageManager.NameNotFoundException e) {
				// a screen missing from the manifest is not listed
			}
		}
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}
}
