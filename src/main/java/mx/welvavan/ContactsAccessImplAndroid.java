/*
 * Reads the device's email, phone and structured-name rows through the Android contacts provider
 * and hands them to native code as one JSON string, and also relays a contacts-permission request.
 * Each request takes a CallbackGuard and passes it back unchanged to the matching native callback.
 * getContacts does the work on a new thread: three queries run in a fixed order and feed one
 * LongSparseArray, which getOrCreateContact fills one Contact per contact ID. The merged contacts
 * are then serialized with Gson. requestPermission routes the result of AppActivity's permission
 * prompt to request_permission_callback.
 */
package mx.welvavan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;

@SuppressWarnings("unused")
public class ContactsAccessImplAndroid {
    /**
     * Each column listed here is later looked up with getColumnIndexOrThrow, so dropping one
     * throws IllegalArgumentException inside the worker thread, which then ends in the empty-list
     * answer.
     */
    private static final String[] EMAIL_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.TYPE,
    };

    private static final String[] PHONE_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    };

    private static final String[] NAME_PROJECTION = new String[] {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
    };

    /**
     * Creates a new object on every call; the class has no instance fields, so separate instances
     * behave the same.
     */
    public static ContactsAccessImplAndroid getInstance() {
        try {
            return new ContactsAccessImplAndroid();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Any exception here, such as the context not being an AppActivity, is swallowed, and no
     * permission answer is then sent for this guard.
     */
    public void requestPermission(final CallbackGuard callback) {
        try {
            AppActivity activity = (AppActivity) AppActivity.getContext();
            // The permission result reaches native code together with the same guard that came in.
            activity.requestContactsPermission(isGranted -> ContactsAccessImplAndroid.this.request_permission_callback(callback, isGranted));
        } catch (Exception ex) {

        }
    }

    /**
     * Reads emails, phone numbers and structured names on a new thread and merges them by contact
     * ID. It then sends one JSON string of the form {"contacts":[...]} to get_contacts_callback on
     * that worker thread. The outer try only covers creating and starting the thread; a failure
     * inside run(), such as a denied permission, is answered with no contacts.
     */
    public void getContacts(final CallbackGuard callbackGuard) {
        try {
            Thread getContactsThread = new Thread() {
                public void run() {
                    Contact contact;
                    Contact.Email email;
                    Contact.PhoneNumber phoneNumber;

                    // Keyed by contact ID, so rows from all three queries for one person merge
                    // into one Contact. LongSparseArray keeps its keys sorted, so output is in
                    // ascending ID order. For example, email rows for IDs 7 and 3 plus a phone row
                    // for 7 give two contacts, 3 then 7, with 7 holding both entries.
                    LongSparseArray<Contact> contacts = new LongSparseArray<>();

                    final Context context = Cocos2dxActivity.getContext();
                    ContentResolver resolver = context.getContentResolver();

                    // A null selection returns every email row. A null cursor just skips this
                    // block, and the contacts then carry no emails.
                    Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, null, null, null);
                    if (emailCursor != null)
                    {
                        // The finally below closes the cursor even when a column lookup or read
                        // throws, before the exception leaves run().
                        try {
                            final int contactIdColumn = emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                            final int dataColumn = emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
                            // The label field is filled from the row's DISPLAY_NAME column, that
                            // is, the contact's display name.
                            final int labelColumn = emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                            final int typeColumn = emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE);

                            while (emailCursor.moveToNext()) {
                                final long contactId = emailCursor.getLong(contactIdColumn);

                                contact = getOrCreateContact(contacts, contactId);

                                email = new Contact.Email();
                                email.email = emailCursor.getString(dataColumn);
                                email.label = emailCursor.getString(labelColumn);

                                // Only HOME and WORK are kept; every other provider type, for
                                // example TYPE_MOBILE or TYPE_OTHER, becomes "UNKNOWN_TYPE".
                                final int type = emailCursor.getInt(typeColumn);

                                if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                                    email.type = Contact.Email.typeHome;
                                } else if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                                    email.type = Contact.Email.typeWork;
                                } else {
                                    email.type = Contact.Email.typeUnknown;
                                }

                                contact.emails.add(email);
                            }
                        } finally {
                            emailCursor.close();
                        }
                    }

                    Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);
                    if (phoneCursor != null)
                    {
                        try {
                            final int contactIdColumn = phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                            final int dataColumn = phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            final int typeColumn = phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
                            final int labelColumn = phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                            // Each row adds its own entry, so a contact with the same number
                            // stored twice lists it twice.
                            while (phoneCursor.moveToNext()) {
                                final long contactId = phoneCursor.getLong(contactIdColumn);

                                contact = getOrCreateContact(contacts, contactId);

                                phoneNumber = new Contact.PhoneNumber();
                                final int type = phoneCursor.getInt(typeColumn);

                                phoneNumber.phone_number = phoneCursor.getString(dataColumn);
                                phoneNumber.label = phoneCursor.getString(labelColumn);

                                // Four provider types are mapped; anything else, such as
                                // TYPE_FAX_WORK, becomes "UNKNOWN_TYPE".
                                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                   phoneNumber.type = Contact.PhoneNumber.typeMobile;
                                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
                                    phoneNumber.type = Contact.PhoneNumber.typeMain;
                                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                                    phoneNumber.type = Contact.PhoneNumber.typeWork;
                                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                                    phoneNumber.type = Contact.PhoneNumber.typeHome;
                                } else {
                                    phoneNumber.type = Contact.PhoneNumber.typeUnknown;
                                }

                                contact.phone_numbers.add(phoneNumber);
                            }
                        } finally {
                            phoneCursor.close();
                        }
                    }

                    // The Data table holds many kinds of row; the selection keeps only
                    // structured-name rows, so the name columns read below are meaningful. The
                    // MIME type is a fixed constant, so no selection arguments are needed.
                    Cursor nameCursor = resolver.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION,
                            ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                            null, null);
                    if (nameCursor != null)
                    {
                        try {
                            final int contactIdColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
                            final int nameColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                            final int middleNameColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                            final int lastNameColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                            final int prefixColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                            final int suffixColumn = nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);

                            // A contact known only from this query is still created, with empty
                            // email and phone lists. If a contact has several name rows, the last
                            // one read overwrites the earlier values.
                            while (nameCursor.moveToNext()) {
                                final long contactId = nameCursor.getLong(contactIdColumn);
                                Contact currContact = getOrCreateContact(contacts, contactId);
                                currContact.name_prefix = nameCursor.getString(prefixColumn);
                                currContact.name_first = nameCursor.getString(nameColumn);
                                currContact.name_middle = nameCursor.getString(middleNameColumn);
                                currContact.name_last = nameCursor.getString(lastNameColumn);
                                currContact.name_suffix = nameCursor.getString(suffixColumn);
                            }
                        } finally {
                            nameCursor.close();
                        }
                    }

                    // valueAt walks the array in key order, so the list keeps the ascending
                    // contact-ID order.
                    List<Contact> allContacts = new ArrayList<>();

                    for (int i = 0; i < contacts.size(); ++i) {
                        allContacts.add(contacts.valueAt(i));
                    }

                    Log.d("ContactsAccess JNI", String.format("Got %d contacts", allContacts.size()));
                    // Gson names JSON keys after the Java fields (name_first, phone_numbers,
                    // phone_number and so on). By default it skips null fields and static fields,
                    // so nickname, which is never set here, and the typeHome-style constants do
                    // not appear.
                    Gson gson = new Gson();
                    JsonElement contactsJson = gson.toJsonTree(allContacts);
                    JsonObject contactsObject = new JsonObject();
                    contactsObject.add("contacts", contactsJson);
                    // Runs on the worker thread, not the UI or game thread.
                    ContactsAccessImplAndroid.this.get_contacts_callback(callbackGuard, gson.toJson(contactsObject));
                }
            };

            // The handler runs on the worker thread. It sends the same {"contacts":[...]} shape as
            // the success path, so the receiver always gets one format.
            getContactsThread.setUncaughtExceptionHandler((thread, error) -> {
                Log.e("ContactsAccess JNI", "Reading contacts failed", error);
                ContactsAccessImplAndroid.this.get_contacts_callback(callbackGuard, "{\"contacts\":[]}");
            });
            getContactsThread.start();
        } catch (Exception ex) {

        }
    }

    /**
     * Native callbacks; each one receives the guard from the request it answers.
     */
    native void get_contacts_callback(CallbackGuard callback, String serialized_contacts);
    native void request_permission_callback(CallbackGuard callback, boolean is_permission_granted);

    /**
     * New contacts start with empty lists, so later add calls never meet null and Gson writes []
     * instead of dropping the key.
     */
    private Contact getOrCreateContact(LongSparseArray<Contact> contacts, long contactId) {
        Contact result = contacts.get(contactId);
        if (result == null) {
            result = new Contact();
            result.emails = new ArrayList<Contact.Email>();
            result.phone_numbers = new ArrayList<Contact.PhoneNumber>();
            contacts.put(contactId, result);
        }

        return result;
    }

    public interface PermissionCallback {
        void finished(boolean isGranted);
    }

    /**
     * The field names define the JSON that native code receives, so renaming a field changes the
     * payload.
     */
    private static class Contact {
        private static class Email {
            public String type;
            public String email;
            public String label;

            public static String typeHome = "HOME";
            public static String typeWork = "WORK";
            public static String typeUnknown = "UNKNOWN_TYPE";
        }

        private static class PhoneNumber {
            public static String typeHome = "HOME";
            public static String typeWork = "WORK";
            public static String typeMobile = "MOBILE";
            public static String typeMain = "MAIN";
            public static String typeUnknown = "UNKNOWN_TYPE";

            public String type;
            public String phone_number;
            public String label;

        }

        public String nickname;
        public String name_first;
        public String name_middle;
        public String name_last;
        public String name_prefix;
        public String name_suffix;

        public List<Email> emails;
        public List<PhoneNumber> phone_numbers;
    }
}
