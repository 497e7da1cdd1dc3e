/*
 * Holds the views of the contact screen: inflate builds the layout without a parent, and the
 * constructor finds the back button, photo, name and details list once so the screen can fill them
 * directly.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The views of the contact screen (layout contact_detail).
 */
public final class ContactDetailBinding {
    private final View root;
    public final ImageButton backButton;
    public final ImageView contactImage;
    public final TextView contactName;
    public final ListView detailsList;

    private ContactDetailBinding(View root) {
        this.root = root;
        backButton = root.findViewById(R.id.back_button);
        contactImage = root.findViewById(R.id.contact_image);
        contactName = root.findViewById(R.id.contact_name);
        // The details list is a ListView. If an id is missing from the layout, findViewById leaves
        // that field null instead of failing here.
        detailsList = root.findViewById(R.id.rcv_contact_details);
    }

    public static ContactDetailBinding inflate(LayoutInflater inflater) {
        return new ContactDetailBinding(inflater.inflate(R.layout.contact_detail, null, false));
    }

    public View getRoot() {
        return root;
    }
}
