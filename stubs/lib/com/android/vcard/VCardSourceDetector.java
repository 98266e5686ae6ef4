/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

import java.util.List;

/**
 * Estimates the vCard type from the VERSION lines and the charset from the first CHARSET
 * parameter (UTF-8 when none is given).
 */
public class VCardSourceDetector implements VCardInterpreter {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_V21_GENERIC = 1;
    public static final int TYPE_V30_GENERIC = 2;

    private int mType = TYPE_UNKNOWN;
    private String mCharset;

    public int getEstimatedType() {
        return mType;
    }

    public String getEstimatedCharset() {
        return mCharset != null ? mCharset : "UTF-8";
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        if (property.getName().equals("VERSION")) {
            mType = property.getValue().trim().equals("3.0") ? TYPE_V30_GENERIC : TYPE_V21_GENERIC;
        }
        List<String> charset = property.getParameters("CHARSET");
        if (mCharset == null && !charset.isEmpty()) {
            mCharset = charset.get(0);
        }
    }
}
