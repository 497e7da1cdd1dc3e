/*
 * Gives the page contacts in two ways. getContacts asks for READ_CONTACTS and, if it is granted,
 * sends every contact with its phones and emails as a JSON array to window.onContacts.
 * getOneContact opens the system picker, passes the chosen URI to ContactDetailActivity, and sends
 * what that screen returns to window.onContact. Results arrive through launchers owned by the
 * fragment, so each call returns at once.
 */
package com.pridalia.dps.mobile.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the device's contacts to the page: all of them, or one entry the user picks.
 */
class ContactBridge(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : ContactInterface {

    /**
     * All three launchers are registered while this object is built, so it must be created before
     * the fragment reaches STARTED, or registration throws. A denial sends null instead of an
     * array.
     */
    private val permissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) sendContacts() else evaluateJS("window.onContacts(null)")
    }

    private val detailLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val contact = result.data?.getStringExtra(StringTable.decode(481, ""))
        // Cancelling either screen, or getting a result without the extra, sends nothing, and the
        // page gets no callback.
        if (result.resultCode == Activity.RESULT_OK && contact != null) {
            evaluateJS("window.onContact($contact)")
        }
    }

    private val pickLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            detailLauncher.launch(Intent(fragment.requireContext(), ContactDetailActivity::class.java).setData(uri))
        }
    }

    override fun getContacts() {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    override fun getOneContact() {
        pickLauncher.launch(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI))
    }

    private fun sendContacts() {
        val context = fragment.requireContext()
        val contacts = JSONArray()
        context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) {
                val id = it.getString(0)
                contacts.put(JSONObject()
                    .put("name", it.getString(1) ?: "")
                    .put("phones", JSONArray(ContactRepository.getPhoneNumbers(context, id, true)))
                    .put("emails", JSONArray(ContactRepository.getEmails(context, id, true))))
            }
        }
        evaluateJS("window.onContacts($contacts)")
    }
}
