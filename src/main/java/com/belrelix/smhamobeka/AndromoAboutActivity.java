package com.belrelix.smhamobeka;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	// Members
	protected Toolbar toolbar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate layout
		setContentView(R.layout.about_layout);

		// Set the toolbar as the app bar
		toolbar = findViewById(R.id.toolbar);
		// If no toolbar is found, getSupportActionBar below may return null, which is why the
		// action bar setup is guarded.
		if (toolbar != null)
			setSupportActionBar(toolbar);
		else
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");

		// Set properties for the action bar and about dialog
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The title resource is a format string that takes the app name as its argument.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		TextView appVersion = findViewById(R.id.app_version);
		// Html.fromHtml lets the version resource carry markup around the version that AppUtils
		// supplies.
		if (appVersion != null)
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
		TextView appDeveloper = findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			// The bold tags around the name are turned into bold text by Html.fromHtml, and
			// VISIBLE shows the line whatever the layout's default visibility is.
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}
		TextView buildVersion = findViewById(R.id.build_version);
		if (buildVersion != null)
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		TextView copyright = findViewById(R.id.copyright);
		if (copyright != null)
			copyright.setText(getString(R.string.about_dialog_copyright, "2018"));

		// Analytics Notice
	    View analytics_notice = findViewById(R.id.analytics_notice);
		// GONE removes these sections from the layout entirely, so they take no space; only the
		// separator is forced visible.
		if (analytics_notice != null) {
			analytics_notice.setVisibility(View.GONE);
		}

		// Separator
	    View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		// Andromo About
	    View about_andromo = findViewById(R.id.about_andromo);
		if (about_andromo != null) {
			about_andromo.setVisibility(View.GONE);
		}

	    // Andromo Logo
	    View andromo_logo = findViewById(R.id.andromo_logo);
		if (andromo_logo != null) {
			andromo_logo.setVisibility(View.GONE);
		}

	    // Andromo Banner
	    View andromo_banner = findViewById(R.id.andromo_banner);
		if (andromo_banner != null) {
			andromo_banner.setVisibility(View.GONE);
		}

		// Custom Text
		TextView aboutCustomText = findViewById(R.id.custom_text);
		if (aboutCustomText != null) {
			aboutCustomText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow closes the screen, and the call still falls through to super, whose result
		// is returned.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the activity is visible
	 */
	@Override
	protected void onResume() {
		// These lifecycle overrides only delegate to the superclass.
		super.onResume();
	}

	/**
	 * Called when the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
}
