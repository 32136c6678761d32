package com.belrelix.smhamobeka;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Required override of a(), left empty, so calling it does nothing.
	 */
	@Override
	public final void a() {

	}
}
