/*
 * A dialog fragment for the terms of use that acts as its own button listener. Only the accept
 * button reaches the activity; decline just closes the dialog.
 */
package com.valvatia.lookaround.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valvatia.lookaround.R;

/**
 * The terms of use; accepting them tells the activity, which must be a LicenseAcceptListener.
 */
public class LicenseDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Implemented by the host activity. onClick casts getActivity() to this interface, so any
     * other host gets a ClassCastException when the user accepts.
     */
    public interface LicenseAcceptListener {
        void onLicenseAccept();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.license_title)
                .setMessage(R.string.license_text)
                .setPositiveButton(R.string.license_accept, this)
                .setNegativeButton(R.string.license_decline, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A negative click falls through here; the AlertDialog dismisses itself for both buttons.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((LicenseAcceptListener) getActivity()).onLicenseAccept();
        }
    }
}
