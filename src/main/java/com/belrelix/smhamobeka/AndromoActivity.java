package com.belrelix.smhamobeka;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, offers Up to the first reachable
 * parent screen, and adds the About item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle() == null ? "" : getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/**
	 * Called after the screen's onCreate with the toolbar's swatch and text colours, -1 for none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && (isDetailActivity() || isParentReachable())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(@StringRes int title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		} else {
			setTitle(title);
		}
	}

	/**
	 * Finishes the screens' menus: adds the About item, whatever addCommonItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = isDetailActivity() ? null : ParentChecker.firstReachable(this);
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether one of a screen's parent screens is in the app, so that Up can go there.
	 */
	public static class ParentChecker {
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String style) {
			if (reachable == null) {
				reachable = firstReachable(activity) != null;
			}
			return reachable;
		}

		static String firstReachable(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				if (TextUtils.isEmpty(name) || name.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not in this app: try the next one
				}
			}
			return null;
		}
	}
}
