/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: contacts held in memory, listed through Contacts.CONTENT_URI, read as vCards
 * through Contacts.CONTENT_VCARD_URI/<lookup key> and deleted through CONTENT_LOOKUP_URI/<key>.
 * Tests register it with Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactsProvider extends ContentProvider {
    /** lookup key to {display name, vCard} */
    private final Map<String, String[]> contacts = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

    public void addContact(String lookupKey, String displayName, String vcard) {
        contacts.put(lookupKey, new String[]{displayName, vcard});
    }

    public List<String> names() {
        List<String> names = new ArrayList<String>();
        for (String[] contact : contacts.values()) {
            names.add(contact[0]);
        }
        return names;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores the uri, projection, selection and selection arguments, which the Android contacts
     * provider applies. Every call lists all contacts with the same three columns, and _ID is
     * renumbered from 1 on each call.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map.Entry<String, String[]>> rows = new ArrayList<Map.Entry<String, String[]>>(contacts.entrySet());
        if (sortOrder != null && sortOrder.startsWith("UPPER(" + Contacts.DISPLAY_NAME + ")")) {
            Collections.sort(rows, (a, b) -> a.getValue()[0].toUpperCase().compareTo(b.getValue()[0].toUpperCase()));
            if (sortOrder.endsWith("DESC")) {
                Collections.reverse(rows);
            }
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY});
        long id = 1;
        for (Map.Entry<String, String[]> row : rows) {
            cursor.addRow(new Object[]{id++, row.getValue()[0], row.getKey()});
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String[] contact = contacts.get(uri.getLastPathSegment());
        if (contact == null || !uri.toString().startsWith(Contacts.CONTENT_VCARD_URI.toString())) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("contact", ".vcf");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(contact[1].getBytes(StandardCharsets.UTF_8));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.toString().startsWith(Contacts.CONTENT_LOOKUP_URI.toString())) {
            return 0;
        }
        return contacts.remove(uri.getLastPathSegment()) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Android contacts provider returns a MIME type for its
        // contact URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert and update change nothing here, unlike the Android contacts provider.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
