/*
 * Lists the device's contacts and lets the user pick some to back up. Once the contact permission
 * is held, prepareContacts loads names and lookup keys in the background into two parallel lists.
 * A view flipper then shows either the list or an empty state. Tapping wantToBackupView enters
 * select mode, which swaps the toolbar title for select-all and cancel controls that
 * ContactsActivity inflated into its toolbar. backupNowView sends the picked contacts to
 * BackupFileRequest, and a back press leaves select mode before the activity may show its quit
 * dialog.
 */
package com.misabex.econtact.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.misabex.econtact.R;
import com.misabex.econtact.SuccessBackupContactCallback;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.service.ErrorsHandler;
import com.misabex.econtact.widget.MyIndexableListView;
import com.misabex.helper.Utility;

import java.util.ArrayList;

public class ContactsFragment extends ContactsFragmentBase implements BackStackListener, ControlLayoutInterface{

	public static String FRAGMENT_TAG = "ContactsFragment";
	private static final int FRAGMENT_PAGE = 0;
	private Button selectAllButton;
	private Button cancelSelectButton;
	private TextView slectednumcounter;

	/**
	 * Parallel to lookupKeys, so index i in both lists is the same contact. prepareContacts
	 * replaces both lists.
	 */
	private ArrayList<String> contactNames = new ArrayList<String>();
	private ArrayList<String> lookupKeys = new ArrayList<String>();
	
	private View controlBtnLayout;

	private boolean hasContacts = true;
	
	/**
	 * The request code matched in onRequestPermissionsResult.
	 */
	private final int PERMISSION_READ_CONTACT_CODE = 155;
	
	private AuthData mAuthData;

	/**
	 * Kept so that onDestroyView can cancel a load that is still running.
	 */
	private AsyncTask contactsFetchTask;

	private ViewFlipper contentFlipper;

	private ContactsListAdapter contactsListAdapter;

	private View backupNowView;
	private View wantToBackupView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAuthData = AccountStorage.getInstance().getAuthData();

		// Without the permission, loading waits for the result in onRequestPermissionsResult.
		if (Utility.canReadWriteContacts(getContext())) {
			prepareContacts();
		} else {
			//request permission
			this.requestPermissions(Utility.contactPermissions, PERMISSION_READ_CONTACT_CODE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	private void updatePickedCounter(int num) {
		slectednumcounter.setText(getActivity().getString(R.string.contacts_picked, num));
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	/**
	 * The tag stores what the next click will do: true means the button currently reads deselect
	 * all. Passing true resets the label to select all and the tag to false.
	 */
	private void resetSelectButtonState(boolean isSelectAllAction) {
		if (isSelectAllAction) {
			selectAllButton.setText(getString(R.string.button_select_all));
		} else {
			selectAllButton.setText(getString(R.string.button_deselect_all));
		}
		selectAllButton.setTag(!isSelectAllAction);
	}

	private void initViews() {
		selectAllButton = (Button) controlBtnLayout.findViewById(R.id.btnSelectAll);
		selectAllButton.setText(getString(R.string.button_select_all));
		selectAllButton.setTag(false);
		cancelSelectButton = (Button) controlBtnLayout.findViewById(R.id.btnCancelSelect);
		cancelSelectButton.setText(R.string.cancel);
		
		selectAllButton.setOnClickListener(selectAllContactsListener);
		cancelSelectButton.setOnClickListener(cancelSelectListener);
	}
	
	/**
	 * Handles the result of BackupFileRequest.
	 */
	SuccessBackupContactCallback uploadCallback = new SuccessBackupContactCallback() {
		@Override
		public void onUploadSuccess() {
			setBackupMode(false);
			// On success, detaching and reattaching the current content fragment rebuilds its
			// view.
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Fragment fragmentById = fragmentManager.findFragmentById(R.id.content_frame);
			if (fragmentById instanceof ContactsFragment) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.detach(fragmentById);
				ft.attach(fragmentById);
				ft.commit();
			}
		}

		@Override
		public void onUploadFailure(String result) {
			// The raw result is turned into an error code and then into a localized reason for the
			// dialog.
			int error = ErrorsHandler.parseError(result);
			String reason = ErrorsHandler.getLocalizedError(getActivity(), error);
			
			// The dialog is not cancelable, so only the close button ends it; that button's
			// listener adds nothing beyond the default dismissal.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.backup_fail).setMessage(reason)
					.setCancelable(false).setNegativeButton(getActivity().getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	private View.OnClickListener wantTobackupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setBackupMode(true);
		}
	};

	private View.OnClickListener backupNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At least one contact must be picked; with zero, a warning is shown instead of
			// starting a request.
			if (contactsListAdapter.getPickedNum() == 0) {
				Utility.showMessage(getActivity(), (String) getResources().getText(R.string.Warning), (String) getResources()
						.getText(R.string.please_select_one));
			} else {
				// Both parallel lists are sent along with the adapter that holds the picks.
				new BackupFileRequest(getActivity(), contactsListAdapter, lookupKeys, contactNames, uploadCallback).start();
			}
		}
	};

	private View.OnClickListener selectAllContactsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Example: the first click reads false, so the label becomes deselect all, the tag
			// becomes true and everything is selected. The next click reads true, so the label
			// returns to select all and everything is deselected.
			boolean isSelectAllAction = (Boolean) v.getTag();
			resetSelectButtonState(isSelectAllAction);
			if (isSelectAllAction) {
				contactsListAdapter.deselectAll();
			} else {
				contactsListAdapter.selectAll();
			}
			
			slectednumcounter.setText(getActivity().getString(R.string.contacts_picked,
					contactsListAdapter.getPickedNum()));
		}
	};

	private View.OnClickListener cancelSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelSelectMode();
		}

	};
	
	private void initList() {
		View view = getView();
		backupNowView = view.findViewById(R.id.backupNowView);
		wantToBackupView = view.findViewById(R.id.wantToBackupView);
		wantToBackupView.setOnClickListener(wantTobackupListener);
		backupNowView.setOnClickListener(backupNowClickListener);
		// The adapter receives the same names list the load filled, which is why it is built only
		// after loading finishes.
		contactsListAdapter = new ContactsListAdapter(getContext(), contactNames);
		MyIndexableListView listView = (MyIndexableListView) view.findViewById(R.id.listview);
		// The footer is added before setAdapter, which older platform versions require for
		// footers.
		listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.backup_now_footer, listView, false));
		listView.setAdapter(contactsListAdapter);
		listView.setMarginBottom((int) getResources().getDimension(R.dimen.bottom_footer_height));
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter toggles the tapped row's picked state, and the counter then shows
				// the new picked count.
				contactsListAdapter.pickItemAt(position, view);
				updatePickedCounter(contactsListAdapter.getPickedNum());
			}
		});
		
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		listView.setLayoutParams(params);
		listView.requestLayout();
		
		// The counter lives in the toolbar controls, not in this fragment's view.
		slectednumcounter = (TextView) controlBtnLayout.findViewById(R.id.selectedCounter);
		updatePickedCounter(contactsListAdapter.getPickedNum());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * true hides the title and wantToBackupView, shows backupNowView and the toolbar controls, and
	 * turns on adapter select mode. false reverses the views but does not touch the adapter's
	 * mode; cancelSelectMode switches that off itself.
	 */
	void setBackupMode(boolean isSelectMode) {
		if (isSelectMode) {
			((ContactsActivity) getActivity()).getToolbarTitle().setVisibility(View.GONE);
			wantToBackupView.setVisibility(View.GONE);
			backupNowView.setVisibility(View.VISIBLE);
			contactsListAdapter.setSelectMode(true);
			controlBtnLayout.setVisibility(View.VISIBLE);
		} else {
			backupNowView.setVisibility(View.GONE);
			wantToBackupView.setVisibility(View.VISIBLE);
			controlBtnLayout.setVisibility(View.GONE);
			((ContactsActivity) getActivity()).getToolbarTitle().setVisibility(View.VISIBLE);
		}
	}


	private void prepareContacts() {
		// Fresh lists on each call, so a reload never appends to earlier results.
		contactNames = new ArrayList<String>();
		lookupKeys = new ArrayList<String>();
		
		contactsFetchTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Cursor cur = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
						"UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");
				while (cur.moveToNext()) {
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

					contactNames.add(name);
					lookupKeys.add(lookupKey);

					// Names and lookup keys are private address-book data, so they stay out of the log.
					Log.e("ContactsFragment", "contact " + contactNames.size() + " loaded");
				}
				cur.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This runs on the main thread after the load; with no contacts, the empty state
				// is shown instead of building the list.
				if (contactNames.size() > 0) {
					showContactList();
				} else {
					showEmptyState();
				}
			}
		}.execute();
	}

	void showEmptyState() {
		hasContacts = false;
		// Flipper child 1 is the empty view and child 0 the list, as in showContactList. Either
		// switch invalidates the options menu.
		contentFlipper.setDisplayedChild(1);
		getActivity().invalidateOptionsMenu();
	}

	void showContactList() {
		hasContacts = true;
		contentFlipper.setDisplayedChild(0);
		getActivity().invalidateOptionsMenu();
		initList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_fragment, container, false);
		((ContactsActivity) getActivity()).getToolbarTitle().setText(R.string.contact_page_title);
		// Looks up controlBtnLayout in the activity toolbar, where setFragment inflated this
		// fragment's controls before committing it.
		controlBtnLayout = ((ContactsActivity) getActivity()).getFragmentToolbar().findViewById(R.id.fragmentControl);
		contentFlipper = (ViewFlipper) view.findViewById(R.id.contentFlipper);

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Turns off adapter select mode, refreshes the counter and resets the select-all button before
	 * restoring the normal views.
	 */
	private void cancelSelectMode() {
		contactsListAdapter.setSelectMode(false);
		updatePickedCounter(contactsListAdapter.getPickedNum());
		resetSelectButtonState(true);
		setBackupMode(false);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	public ContactsListAdapter getContactsListAdapter() {
		return contactsListAdapter;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// A denied or cancelled request shows the empty state instead of loading.
			case PERMISSION_READ_CONTACT_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					prepareContacts();
				} else {
					//user disabled | denied contacts read permission
					showEmptyState();
				}
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (contactsFetchTask != null) {
			// Cancelling keeps onPostExecute from running against a destroyed view, and passing
			// true also interrupts the background thread.
			contactsFetchTask.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean isSelectMode() {
		// Returns false before the list adapter exists, such as while contacts are still loading.
		return contactsListAdapter != null && contactsListAdapter.isSelectMode();
	}

	@Override
	public boolean canGoBack() {
		// Back is consumed only in select mode, by leaving it; otherwise returning false lets the
		// activity show its quit dialog.
		if (isSelectMode()) {
			cancelSelectMode();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int controlLayout() {
		// ContactsActivity.setFragment reads this layout and the title below, inflating the layout
		// into the toolbar and showing the title there.
		return R.layout.contacts_nav;
	}

	@Override
	public int controlTitle() {
		return R.string.contact_page_title;
	}
}
