/*
 * Holds the views of one contact list row: inflate builds the row layout and looks up the icon,
 * label and type icon once, so an adapter can keep this object and fill those views without
 * searching again.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of the contact screen's list (layout adapter_contact_details).
 */
public final class AdapterContactDetailsBinding {
    private final View root;
    public final ImageView icon;
    public final TextView label;
    public final ImageView typeIcon;

    private AdapterContactDetailsBinding(View root) {
        this.root = root;
        icon = root.findViewById(R.id.icon);
        label = root.findViewById(R.id.label);
        typeIcon = root.findViewById(R.id.type_icon);
    }

    /**
     * With no parent given, the root's own layout attributes are not applied until a list attaches
     * the row.
     */
    public static AdapterContactDetailsBinding inflate(LayoutInflater inflater) {
        return new AdapterContactDetailsBinding(inflater.inflate(R.layout.adapter_contact_details, null, false));
    }

    public View getRoot() {
        return root;
    }
}
