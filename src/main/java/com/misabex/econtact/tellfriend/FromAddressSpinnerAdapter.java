/*
 * Starts empty; callers add the entries, which show in the platform's plain spinner row and
 * dropdown row layouts.
 */
package com.misabex.econtact.tellfriend;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists the sender accounts of MyAddressSpinner.
 */
public class FromAddressSpinnerAdapter extends ArrayAdapter<String> {

    public FromAddressSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
