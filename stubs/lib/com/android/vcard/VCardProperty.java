/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One property line, "GROUP.NAME;PARAM=A;B:value", with its value decoded from quoted-printable
 * where the line says so.
 */
public class VCardProperty {
    private String mName;
    private final Map<String, List<String>> mParameters = new LinkedHashMap<String, List<String>>();
    private String mValue;

    static VCardProperty parse(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return null;
        }
        VCardProperty property = new VCardProperty();
        String[] head = line.substring(0, colon).split(";");
        String name = head[0];
        property.mName = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        for (int i = 1; i < head.length; i++) {
            int eq = head[i].indexOf('=');
            // vCard 2.1 allows a bare type such as "HOME"
            String key = eq < 0 ? "TYPE" : head[i].substring(0, eq).toUpperCase();
            String values = eq < 0 ? head[i] : head[i].substring(eq + 1);
            for (String value : values.split(",")) {
                property.addParameter(key, value.replace("\"", "").toUpperCase());
            }
        }
        String value = line.substring(colon + 1);
        if (property.getParameters("ENCODING").contains("QUOTED-PRINTABLE")) {
            List<String> charset = property.getParameters("CHARSET");
            value = decodeQuotedPrintable(value, charset.isEmpty() ? "UTF-8" : charset.get(0));
        }
        property.mValue = value;
        return property;
    }

    private void addParameter(String key, String value) {
        List<String> values = mParameters.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            mParameters.put(key, values);
        }
        values.add(value);
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length()) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        try {
            return out.toString(charset);
        } catch (UnsupportedEncodingException e) {
            return out.toString();
        }
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * An absent key gives an empty list in this stub, whereas the library's
     * VCardProperty.getParameters returns null.
     */
    public List<String> getParameters(String key) {
        List<String> values = mParameters.get(key);
        return values != null ? values : new ArrayList<String>();
    }
}
