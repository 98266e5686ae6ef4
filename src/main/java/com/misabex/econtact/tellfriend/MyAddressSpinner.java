/*
 * Shows the current account in a spinner and keeps it in step with what the user picks. initialize
 * stores the account (and, in one form, an array of accounts), then setUpSpinner builds an adapter
 * holding only that account and selects the matching entry of the reply-from list. The spinner
 * listens to its own selections. When the picked item differs from the stored account, it replaces
 * the stored account and notifies the listener set with setOnAccountChangedListener.
 */
package com.misabex.econtact.tellfriend;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MyAddressSpinner extends Spinner implements AdapterView.OnItemSelectedListener{

    public interface OnAccountChangedListener {
        /**
         * Invoked upon changing of an account selector item.
         */
        void onAccountChanged();
    }

    private final List<String> mReplyFromAccounts = new ArrayList<String>();

    private String[] mAccounts;

    private String mAccount;

    private OnAccountChangedListener mAccountChangedListener;

    // constructor
    public MyAddressSpinner(Context context) {
        this(context, null);
    }

    public MyAddressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the current account and selects it in the Spinner.
     * @param account the selected account
     */
    public void setCurrentAccount(String account) {
        mAccount = account;
        selectCurrentAccount();
    }

    /**
     * Synchronize the currently selected item in the Spinner with the current account.
     */
    private void selectCurrentAccount() {
        // Without a current account there is nothing to match, so the selection is left as it is.
        if (mAccount == null) {
            return;
        }

        // Select the reply-from account that matches the current account.
        int pos = 0;
        // pos counts entries of the reply-from list, so the index selected is the account's place
        // in that list; with no match the spinner's selection is not changed.
        for (final String account : mReplyFromAccounts) {
            if (TextUtils.equals(account, mAccount)) {
                setSelection(pos, true);
                return;
            }
            pos++;
        }
    }

    public String getMatchingReplyFromAccount(String account) {
        // Null or empty input returns null without searching; otherwise the result is the list's
        // equal entry, or null when none matches.
        if (!TextUtils.isEmpty(account)) {
            for (String replyFrom : mReplyFromAccounts) {
                if (account.equals(replyFrom)) {
                    return replyFrom;
                }
            }
        }

        return null;
    }

    public void initialize(int type, String mAccount, String[] mAccounts) {

        this.mAccount = mAccount;
        this.mAccounts = mAccounts;
        setUpSpinner();
    }

    public void initialize(int type, String mAccount) {

        this.mAccount = mAccount;
        setUpSpinner();
    }

    /**
     * Sets up the Spinner adapter with the current account and selects it.
     */
    @VisibleForTesting
    protected void setUpSpinner() {
        // A null account leaves the spinner without an adapter or selection listener.
        if (mAccount == null) {
            return;
        }

        FromAddressSpinnerAdapter adapter = new FromAddressSpinnerAdapter(this.getContext());
        adapter.add(mAccount);

        setAdapter(adapter);

        selectCurrentAccount();
        this.setOnItemSelectedListener(this);
    }

    // GETTERS

    public List<String> getReplyFromAccounts() {
                return mReplyFromAccounts;
    }

    public String getReplyFromAccount() {
                return mAccount;
    }

    public void setOnAccountChangedListener(OnAccountChangedListener listener) {
        mAccountChangedListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
                // Items are cast to String, so the adapter must hold strings; picking the stored
                // account again does nothing, and only a different item updates mAccount and
                // notifies the listener.
                String selection = (String) this.getItemAtPosition(position);
                if (!selection.equals(mAccount)) {
                    mAccount = selection;
                    if (mAccountChangedListener != null) {
                        mAccountChangedListener.onAccountChanged();
                    }
                }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
