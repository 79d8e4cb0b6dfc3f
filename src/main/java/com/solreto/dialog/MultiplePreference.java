/*
 * Adds nothing to MultiSelectListPreference except a constructor that takes only a Context, which
 * suits creating the preference in code.
 */
package com.solreto.dialog;

import android.content.Context;
import android.preference.MultiSelectListPreference;

/**
 * Multi-select list preference; the value given to its change listener is a Set of the chosen
 * entry values.
 */
public class MultiplePreference extends MultiSelectListPreference {

	public MultiplePreference(Context context) {
		super(context);
	}
}
