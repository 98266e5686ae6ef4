/*
 * Shows a contacts list with a footer row. Each tap is passed to a ContactsListAdapter, which
 * toggles that row's pick, and then a counter of picked contacts is refreshed. The layout is
 * inflated in onCreateView and the list is wired in onViewCreated. Auth data from AccountStorage
 * is read in onActivityCreated.
 */
package com.misabex.econtact.contacts;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.misabex.econtact.R;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.widget.MyIndexableListView;

/**
 * {@link PreviewContactsFragment}
 *
 * This is the fragment that shows a selectable list of contacts.
 */
public class PreviewContactsFragment extends Fragment {

	private ContactsListAdapter contactsListAdapter;
	private TextView slectednumcounter;
	private AuthData mAuthData;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAuthData = AccountStorage.getInstance().getAuthData();
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		setupList();
    }

	/**
	 * The footer is added before setAdapter, because older ListView versions accept footers only
	 * before an adapter is set.
	 */
	private void setupList() {
		final MyIndexableListView contactListView = (MyIndexableListView)
				getView().findViewById(R.id.listview);

		View footerView = getActivity().getLayoutInflater().inflate(R.layout.restoreselected_footer,
				contactListView, false);
		contactListView.addFooterView(footerView);
		contactListView.setAdapter(contactsListAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// pickItemAt does nothing outside select mode, but the counter is still refreshed
				// with the current number of picks.
				contactsListAdapter.pickItemAt(position, view);
				updatePickedCounter(contactsListAdapter.getPickedNum());
			}
		});
	}

	private void updatePickedCounter(int counter) {
		// contacts_picked is a format string that takes the count as its argument.
		slectednumcounter.setText(getActivity().getString(R.string.contacts_picked, counter));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.preview_contacts, container, false);
		return v;
	}

}
