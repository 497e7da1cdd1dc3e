/*
 * Shows one contact, chosen by the URI it is launched with, and returns the entry the user picks
 * as an activity result. onCreate inflates the binding, sets up system-bar insets and the back
 * handlers, then, if the launching intent carries a data URI, loadContact reads the contact's row
 * id, name, photo, phones and emails through ContactRepository and gives the joined list to a
 * ContactAdapter. A tap on an entry reaches ContactSelectionCallback, which builds a JSON string
 * and, if the name passes ContactValidator, finishes with RESULT_OK. The back press and the back
 * button finish with RESULT_CANCELED and no extra. The binding must be set before getBinding is
 * called.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.pridalia.dps.mobile.sdk.BitmapUtils
import com.pridalia.dps.mobile.sdk.ContactAdapter
import com.pridalia.dps.mobile.sdk.ContactDetailBinding
import com.pridalia.dps.mobile.sdk.ContactRepository
import com.pridalia.dps.mobile.sdk.ContactValidator
import com.pridalia.dps.mobile.sdk.IntentLauncher
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.StringResolver
import com.pridalia.dps.mobile.sdk.StringTable
import org.json.JSONObject

class ContactDetailActivity : AppCompatActivity() {

    /**
     * Exposed to Java as a plain field; it stays null until onCreate inflates the layout.
     */
    @JvmField
    var binding: ContactDetailBinding? = null
    /**
     * Replaced on every setContactList call; if no contact row is found it is never set, and
     * reading it then throws.
     */
    lateinit var adapter: ContactAdapter

    /**
     * Throws instead of returning null, so any use before onCreate inflates the layout fails at
     * once.
     */
    fun getBinding(): ContactDetailBinding =
        this.binding ?: throw UninitializedPropertyAccessException(StringTable.decode(5, ""))

    /**
     * An empty contact string adds no extra, so finishWithResult(RESULT_CANCELED, "") returns an
     * intent with no payload.
     */
    fun finishWithResult(resultCode: Int, contact: String) {
        val intent = Intent().apply {
            if (contact.isNotEmpty()) {
                putExtra(StringTable.decode(481, ""), contact)
            }
        }
        setResult(resultCode, intent)
        finish()
    }

    fun loadContact(uriContact: Uri) {
        val contactLookUp = contentResolver.query(uriContact, arrayOf(StringResolver.decode("", 1431)), null, null, null)!!
        // If the URI matches no row, nothing is shown and the list adapter is never set.
        if (contactLookUp.moveToFirst()) {
            val id = contactLookUp.getString(contactLookUp.getColumnIndex(StringResolver.decode("", 205)))
            // The name is looked up by the URI, while phones, emails and photo use the id read
            // from the first row.
            val name = ContactRepository.getContactName(applicationContext, uriContact)
            val phonesList = ContactRepository.getPhoneNumbers(applicationContext,id, false)
            val emailsList = ContactRepository.getEmails(applicationContext,id, false)
            val imgBitmap = ContactRepository.getContactPhoto(applicationContext, id)
            if(imgBitmap != null){
                getBinding().contactImage.setImageDrawable(BitmapUtils.createDrawable(resources, imgBitmap))
            }
            else{
                // No photo: show a generated image from the first letter of the name
                getBinding().contactImage.setImageDrawable(
                    BitmapUtils.createDrawable(resources, BitmapUtils.createLetterBitmap(70.0f, name.substring(0,1))!!))
            }
            getBinding().contactName.text = name

            // Phones are added first and emails after them, so adapter positions follow that
            // order.
            val contactList = ArrayList<String>()
            contactList.addAll(phonesList)
            contactList.addAll(emailsList)
            setContactList(contactList, name)
        }
        // Closed whether or not a row was found.
        contactLookUp.close()
    }

    fun setContactList(data: ArrayList<String>, name: String) {
        // The callback captures the name so the result can include it without querying again.
        adapter = ContactAdapter(this, data, ContactSelectionCallback(name, this))
        getBinding().detailsList.adapter = adapter
    }

    /**
     * Only ClassNotFoundException is turned into false; other errors from Class.forName propagate.
     */
    fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun init() {
        getBinding().backButton.setOnClickListener { onCancelClicked() }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView and before every getBinding call below.
        binding = ContactDetailBinding.inflate(layoutInflater)
        setContentView(getBinding().root)
        // Edge-to-edge is only enabled when the looked-up class is present
        if (isClassAvailable(StringResolver.decode("", 39))) {
            enableEdgeToEdge()
        }
        // The toolbar takes the system-bar insets as margins and consumes them, so its children
        // receive none.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.toolbar)) { v, insets ->
            applyMarginInsets(v, insets)
        }
        // The details list takes them as padding and passes the insets on; clipToPadding false
        // lets rows scroll into the padded area.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rcv_contact_details)) { v, insets ->
            applyPaddingInsets(v, insets)
        }
        getBinding().detailsList.apply {
            clipToPadding = false
        }
        init()

        // With no data URI the screen keeps an empty list.
        intent.data?.let { uri ->
            loadContact(uri)
        }

        // Tied to this activity's lifecycle; back sets RESULT_CANCELED before finishing, in place
        // of the plain default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishWithResult(Activity.RESULT_CANCELED, "")
            }
        })


    }

    private fun applyMarginInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // A view with no layout params throws here, and the cast below needs margin-capable params
        // or it throws a ClassCastException.
        val layoutParams = v.layoutParams ?: throw NullPointerException(StringTable.decode(1197, ""))
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = systemBarsInsets.top
            leftMargin = systemBarsInsets.left
            rightMargin = systemBarsInsets.right
            bottomMargin = systemBarsInsets.bottom
        }
        // Assigning layoutParams again requests a layout so the new margins take effect.
        v.layoutParams = layoutParams
        return WindowInsetsCompat.CONSUMED
    }

    private fun applyPaddingInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            systemBarsInsets.left,
            systemBarsInsets.top,
            systemBarsInsets.right,
            systemBarsInsets.bottom
        )
        // Returns the insets unconsumed, unlike the toolbar handler.
        return insets
    }

    private fun onCancelClicked() {
        finishWithResult(Activity.RESULT_CANCELED, "")
    }

    private class ContactSelectionCallback(private val name: String, private val activity: ContactDetailActivity) :
        ContactAdapter.ClickListener {
        override fun onSelect(value: String) {
            // A new JSON object is built on each tap, and the contact name is put first.
            val jsonObject = JSONObject()
            jsonObject.put(StringTable.decode(-60, ""), name)
            when {
                value.startsWith("") -> {
                    val phoneNumber = value.drop(1)
                    jsonObject.put(StringTable.decode(1023 , ""), phoneNumber)
                    jsonObject.put(StringTable.decode(1037, ""), StringTable.decode(112, ""))
                }
                else -> {
                    jsonObject.put(StringTable.decode(4, ""), value)
                    jsonObject.put(StringTable.decode(2205, ""), StringTable.decode(1155, ""))
                }
            }
            // The check runs on the contact name, not on the picked value; on failure the activity
            // stays open and shows a message.
            if (ContactValidator.isValid(name)) {
                activity.finishWithResult(Activity.RESULT_OK, jsonObject.toString())
            } else {
                IntentLauncher.showMessage(
                    activity,
                    "",
                    StringTable.decode(765, ""),
                    StringTable.decode(160, "")
                )
            }
        }
    }

}
