package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Displays a list of Contacts in a drop down list.
 *
 * @property activity Activity user used to get contacts.
 * @property model Contains an [ArrayList] of contacts.
 * @property click Handles user clicks on the ListView.
 */
class ContactAdapter(val activity: Activity, val model: ArrayList<String>, private var click: ContactAdapter.ClickListener): ArrayAdapter<String>(activity, R.layout.adapter_contact_details, model) {

    private lateinit var binding: AdapterContactDetailsBinding
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        binding = AdapterContactDetailsBinding.inflate(activity.layoutInflater)
        val item = model[position]
        if(item.startsWith("")) {
            val s = item.drop(1)
            binding.label.text = s
            binding.icon.setImageResource(R.drawable.call)
            binding.typeIcon.setImageResource(R.drawable.message)
        }
        else {
            binding.label.text = item
            binding.icon.setImageResource(R.drawable.ic_baseline_mail_outline_24)
        }
        binding.label.setOnClickListener {
            this@ContactAdapter.click.onSelect(item)
        }
        return binding.root
    }

    /**
     * Handles user clicks.
     */
    interface ClickListener {
        fun onSelect(value: String)
    }
}
