/*
 * A fragment with no view of its own that starts SettingsActivity when it is created. onCreateView
 * defers to the default in Fragment.
 */
package com.misabex.econtact.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misabex.econtact.SettingsActivity;

/**
 * Opens the settings activity when created.
 *
 */
public class SettingsFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs in onCreate, so each time the fragment is created, including re-creation, the
		// settings activity is started again.
		Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
		getActivity().startActivity(settingsIntent);
	}

}
