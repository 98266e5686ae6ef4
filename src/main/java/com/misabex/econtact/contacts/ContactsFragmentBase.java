/*
 * A support-library fragment whose lifecycle overrides only call through to Fragment. It also
 * declares fields for a sliding tab layout and its tab click listener.
 */
package com.misabex.econtact.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.misabex.econtact.view.SlidingTabLayout;

public class ContactsFragmentBase extends Fragment {

	private SlidingTabLayout mslidingTabLayout;
	private SlidingTabLayout.TabsClickListener mtabsClickListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView();
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
}
