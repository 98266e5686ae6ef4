/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact of a vCard: its name, phone numbers and email addresses, and the operations that
 * insert it into the contacts provider.
 */
public class VCardEntry {
    private String mFormattedName;
    private String mFamilyName;
    private String mGivenName;
    private final List<String[]> mPhones = new ArrayList<String[]>();
    private final List<String[]> mEmails = new ArrayList<String[]>();

    /**
     * Only FN, N, TEL and EMAIL are kept in this stub. The library's VCardEntry also takes other
     * properties, such as organizations, postal addresses, notes and photos, and those are dropped
     * here.
     */
    public void addProperty(VCardProperty property) {
        String name = property.getName();
        String value = property.getValue();
        List<String> types = property.getParameters("TYPE");
        String type = types.isEmpty() ? "" : types.get(0);
        if (name.equals("FN")) {
            mFormattedName = unescape(value);
        } else if (name.equals("N")) {
            String[] parts = value.split("(?<!\\\\);", -1);
            mFamilyName = unescape(parts[0]);
            mGivenName = parts.length > 1 ? unescape(parts[1]) : "";
        } else if (name.equals("TEL")) {
            mPhones.add(new String[]{value.trim(), type});
        } else if (name.equals("EMAIL")) {
            mEmails.add(new String[]{value.trim(), type});
        }
    }

    private static String unescape(String value) {
        return value.replace("\\;", ";").replace("\\,", ",").replace("\\n", "\n").replace("\\\\", "\\").trim();
    }

    public String getDisplayName() {
        if (mFormattedName != null && !mFormattedName.isEmpty()) {
            return mFormattedName;
        }
        String name = ((mGivenName != null ? mGivenName : "") + " " + (mFamilyName != null ? mFamilyName : "")).trim();
        // With no formatted or structured name, this stub falls back only to the first phone
        // number. The library's display name also tries other fields, such as email addresses.
        return name.isEmpty() && !mPhones.isEmpty() ? mPhones.get(0)[0] : name;
    }

    /**
     * Appends to operations (a new list when null) the raw contact and its data rows.
     */
    public ArrayList<ContentProviderOperation> constructInsertOperations(ContentResolver resolver,
            ArrayList<ContentProviderOperation> operations) {
        if (operations == null) {
            operations = new ArrayList<ContentProviderOperation>();
        }
        int back = operations.size();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, back)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, mGivenName)
                .withValue(StructuredName.FAMILY_NAME, mFamilyName).build());
        for (String[] phone : mPhones) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, phoneType(phone[1])).build());
        }
        for (String[] email : mEmails) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email[0])
                    .withValue(Email.TYPE, email[1].equals("WORK") ? Email.TYPE_WORK
                            : email[1].equals("HOME") ? Email.TYPE_HOME : Email.TYPE_OTHER).build());
        }
        return operations;
    }

    /**
     * Only CELL, HOME and WORK are mapped here. The library also maps types such as FAX and PAGER,
     * which become TYPE_OTHER in this stub.
     */
    private static int phoneType(String type) {
        if (type.equals("CELL")) {
            return Phone.TYPE_MOBILE;
        } else if (type.equals("HOME")) {
            return Phone.TYPE_HOME;
        } else if (type.equals("WORK")) {
            return Phone.TYPE_WORK;
        }
        return Phone.TYPE_OTHER;
    }
}
