package com.misabex.econtact.provider;

import android.net.Uri;
import android.text.TextUtils;

public class ContactContractHelper {
    /**
     * Query parameter that asks ContactsProvider for distinct rows.
     */
    public static final String QUERY_PARAMETER_DISTINCT = "distinct";

    /**
     * Any non-empty value, even "false", makes the query distinct; only a missing or empty
     * parameter does not.
     */
    public static boolean isQueryDistinct(Uri uri) {
        return !TextUtils.isEmpty(uri.getQueryParameter(QUERY_PARAMETER_DISTINCT));
    }
}
