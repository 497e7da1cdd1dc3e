/*
 * Queries the contacts provider for one contact's display name, phone numbers, email addresses and
 * photo. The phone and email lookups share readAll, which filters a data table by contact id. A
 * missing cursor or row gives "", an empty list or null instead of an error.
 */
package com.pridalia.dps.mobile.sdk

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

/**
 * Reads a contact's name, phones, emails and photo from the contacts provider.
 */
object ContactRepository {

    /**
     * Marks a phone entry in the contact screen's list, ahead of the number.
     */
    const val PHONE_MARKER = "\u260E"

    fun getContactName(context: Context, contactUri: Uri): String {
        context.contentResolver.query(contactUri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use {
            // Only the first row is read; no row or a null cursor gives "".
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return ""
    }

    /**
     * @param plain false puts PHONE_MARKER ahead of each number
     */
    fun getPhoneNumbers(context: Context, contactId: String, plain: Boolean): ArrayList<String> {
        val numbers = readAll(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId)
        // With plain false, each number becomes PHONE_MARKER followed by the number, in a new
        // list. With plain true, readAll's list is returned as is.
        return if (plain) numbers else numbers.mapTo(ArrayList()) { PHONE_MARKER + it }
    }

    fun getEmails(context: Context, contactId: String, plain: Boolean): ArrayList<String> =
        readAll(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId)

    fun getContactPhoto(context: Context, contactId: String): Bitmap? {
        // toLong throws NumberFormatException for an id that is not numeric.
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.toLong())
        val stream = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri) ?: return null
        // The stream is closed after decoding, and data that cannot be decoded gives a null
        // bitmap.
        return stream.use { BitmapFactory.decodeStream(it) }
    }

    private fun readAll(context: Context, uri: Uri, column: String, idColumn: String, contactId: String): ArrayList<String> {
        val values = ArrayList<String>()
        // The id is bound through the ? placeholder rather than written into the selection. No
        // sort order is given, so values come in the provider's order, and null cells are skipped.
        context.contentResolver.query(uri, arrayOf(column), "$idColumn = ?", arrayOf(contactId), null)?.use {
            while (it.moveToNext()) {
                it.getString(0)?.let { value -> values.add(value) }
            }
        }
        return values
    }
}

/**
 * A name is valid when it has any non-whitespace character; "" and "  " fail.
 */
object ContactValidator {
    fun isValid(name: String): Boolean = name.isNotBlank()
}
