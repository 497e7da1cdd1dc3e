/*
 * A Robolectric content provider that answers contact queries from fixed in-memory rows, so bridge
 * code can read contacts without a device. query picks the contacts or data table from the first
 * path segment and narrows data rows by mimetype, taken from the path or from the selection. It
 * then applies a single "column = ?" filter and fills a MatrixCursor with the requested columns.
 * The row lists are static and filled once, and every instance shares them, Denied included.
 * register must run before the code under test queries the contacts authority.
 */
package org.cocos2dx.beldabex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * A contacts provider with two people: Ana (id 1: a mobile phone and a home email, full name) and
 * Bo (id 2: a work phone). Tables: contacts, contacts/#, data, data/phones, data/emails; a
 * "column = ?" selection filters rows. A column the fixture doesn't hold answers the contact id.
 */
public class ContactsFixture extends ContentProvider {
    /**
     * Filled only by the static block below and never changed, so one test can't affect another.
     */
    private static final List<Map<String, Object>> CONTACTS = new ArrayList<>();
    private static final List<Map<String, Object>> DATA = new ArrayList<>();

    static {
        CONTACTS.add(row(1, "display_name", "Ana Ruiz"));
        CONTACTS.add(row(2, "display_name", "Bo"));
        // Data rows take their contact's id as both _id and contact_id, so all rows of one contact
        // share an _id.
        DATA.add(row(1, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-0101",
                "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "display_name", "Ana Ruiz"));
        DATA.add(row(1, "mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ana@mail.test",
                "data2", ContactsContract.CommonDataKinds.Email.TYPE_HOME, "display_name", "Ana Ruiz"));
        // data5 and data6 are stored as keys with null values, so they read back as null rather
        // than as the contact id.
        DATA.add(row(1, "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Ana",
                "data3", "Ruiz", "data4", "Dr", "data5", null, "data6", null));
        DATA.add(row(2, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-0202",
                "data2", ContactsContract.CommonDataKinds.Phone.TYPE_WORK, "display_name", "Bo"));
    }

    public static void register() {
        // Creates the provider and attaches it under the contacts authority for the current test.
        Robolectric.setupContentProvider(ContactsFixture.class, ContactsContract.AUTHORITY);
    }

    /** The contacts provider once the permission is taken back: it refuses every query. */
    public static class Denied extends ContactsFixture {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
        }
    }

    /**
     * The pairs alternate a String key and its value; an odd count makes the loop read past the
     * array, and a non-String key fails the cast. A pair that reuses "_id" or "contact_id"
     * overrides the id.
     */
    private static Map<String, Object> row(long id, Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("contact_id", id);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // For instance a contacts URI with id 1 gives the segments "contacts" and "1"; an empty
        // path makes get(0) throw.
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        String mimetype = null;
        if (path.get(0).equals("contacts")) {
            // A contacts URI with more than two segments, such as a sub-path of one contact, gets
            // a null cursor.
            if (path.size() > 2) {
                return null;
            }
            for (Map<String, Object> row : CONTACTS) {
                // One segment lists every contact; two keep only the one whose _id text equals the
                // second segment.
                if (path.size() == 1 || row.get("_id").toString().equals(path.get(1))) {
                    rows.add(row);
                }
            }
        } else {
            if (path.size() > 1) {
                // Any second segment other than "phones" is treated as emails.
                mimetype = path.get(1).equals("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            } else if (selection != null && selection.contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                mimetype = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            }
            for (Map<String, Object> row : DATA) {
                if (mimetype == null || mimetype.equals(row.get("mimetype"))) {
                    rows.add(row);
                }
            }
        }
        // Only a selection ending in "= ?" filters, using the column before its first '=' and only
        // args[0]. String.valueOf lets the long id 2 match "2", and a column missing from a row
        // reads "null", so that row is dropped.
        if (selection != null && selection.endsWith("= ?")) {
            String column = selection.substring(0, selection.indexOf('=')).trim();
            rows.removeIf(row -> !String.valueOf(row.get(column)).equals(args[0]));
        }
        // Without a projection the columns are the first row's keys in HashMap order, and an empty
        // result gives a cursor with no columns.
        String[] columns = projection != null ? projection : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.containsKey(columns[i]) ? row.get(columns[i]) : row.get("contact_id");
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes change nothing: insert returns null and delete and update report zero rows, so the
     * static rows stay as set up.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
