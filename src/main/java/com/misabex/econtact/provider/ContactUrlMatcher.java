package com.misabex.econtact.provider;

import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

/**
 * Turns provider URIs into ContactUriEnum values: the constructor registers every enum path under
 * the provider authority with its code, then indexes the enums by code so a matched code maps back
 * to its constant.
 */
public class ContactUrlMatcher {

    private UriMatcher mUriMatcher;
    private SparseArray<ContactUriEnum> mEnumsMap = new SparseArray<ContactUriEnum>();

    public ContactUrlMatcher() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        buildUriMatcher();
    }


    private void buildUriMatcher() {
        ContactUriEnum[] uris = ContactUriEnum.values();
        for (int i = 0; i < uris.length; i++) {
            ContactUriEnum uri = uris[i];
            mUriMatcher.addURI(SharedContactContract.CONTENT_AUTHORITY, uri.path, uri.code);
        }
        buildEnumsMap();
    }

    private void buildEnumsMap() {
        ContactUriEnum[] uris = ContactUriEnum.values();
        for (int i = 0; i < uris.length; i++) {
            ContactUriEnum uri = uris[i];
            mEnumsMap.put(uri.code, uri);
        }
    }

    /**
     * An unmatched URI yields UriMatcher.NO_MATCH (-1), which no enum uses, so matchCode throws
     * and the message is rewritten to name the URI.
     */
    public ContactUriEnum matchUri(Uri uri) {
        int code = mUriMatcher.match(uri);
        try {
            return matchCode(code);
        } catch (UnsupportedOperationException e) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
    }

    public ContactUriEnum matchCode(int code) {
        ContactUriEnum uriEnum = mEnumsMap.get(code);
        if (uriEnum != null) {
            return uriEnum;
        } else {
            throw new UnsupportedOperationException("Unknown uri with code " + code);
        }
    }
}
