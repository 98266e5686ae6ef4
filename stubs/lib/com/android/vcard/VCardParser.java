/*
 * Stand-in for the com.android.vcard library (not served by any registry here): a small vCard
 * 2.1/3.0 reader written for this project, with the members eContact calls.
 */
package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vCards of one version and reports them to its interpreters; a card of another version
 * throws VCardVersionException, a card inside a card VCardNestedException.
 */
public abstract class VCardParser {
    private final List<VCardInterpreter> mInterpreters = new ArrayList<VCardInterpreter>();
    private volatile boolean mCanceled;

    protected abstract String getVersion();

    public void addInterpreter(VCardInterpreter interpreter) {
        mInterpreters.add(interpreter);
    }

    public void cancel() {
        mCanceled = true;
    }

    public void parse(InputStream is) throws IOException, VCardException {
        List<String> lines = unfold(new BufferedReader(new InputStreamReader(is, "UTF-8")));
        for (VCardInterpreter interpreter : mInterpreters) {
            interpreter.onVCardStarted();
        }
        boolean inEntry = false;
        for (String line : lines) {
            if (mCanceled) {
                break;
            }
            VCardProperty property = VCardProperty.parse(line);
            if (property == null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                throw new VCardException("Invalid line: " + line);
            }
            String name = property.getName();
            String value = property.getValue().trim();
            if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                if (inEntry) {
                    throw new VCardNestedException("Nested vCard found");
                }
                inEntry = true;
                for (VCardInterpreter interpreter : mInterpreters) {
                    interpreter.onEntryStarted();
                }
                continue;
            }
            if (!inEntry) {
                throw new VCardException("Property outside of a vCard: " + line);
            }
            if (name.equals("END") && value.equalsIgnoreCase("VCARD")) {
                inEntry = false;
                for (VCardInterpreter interpreter : mInterpreters) {
                    interpreter.onEntryEnded();
                }
                continue;
            }
            if (name.equals("VERSION") && !value.equals(getVersion())) {
                throw new VCardVersionException("Version " + value + " is not " + getVersion());
            }
            for (VCardInterpreter interpreter : mInterpreters) {
                interpreter.onPropertyCreated(property);
            }
        }
        if (inEntry && !mCanceled) {
            throw new VCardException("vCard not ended");
        }
        for (VCardInterpreter interpreter : mInterpreters) {
            interpreter.onVCardEnded();
        }
    }

    /**
     * Joins folded lines (a leading space or tab) and quoted-printable soft line breaks (a
     * trailing "=").
     */
    private static List<String> unfold(BufferedReader reader) throws IOException {
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            int last = lines.size() - 1;
            if (last >= 0 && (line.startsWith(" ") || line.startsWith("\t"))) {
                lines.set(last, lines.get(last) + line.substring(1));
            } else if (last >= 0 && lines.get(last).endsWith("=")
                    && lines.get(last).toUpperCase().contains("QUOTED-PRINTABLE")) {
                lines.set(last, lines.get(last).substring(0, lines.get(last).length() - 1) + line);
            } else {
                lines.add(line);
            }
        }
        return lines;
    }
}
