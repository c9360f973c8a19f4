/*
 * Tells the user that Google Play Services is missing and, on OK, opens its store listing with an
 * ACTION_VIEW intent.
 */
package com.valvatia.lookaround.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valvatia.lookaround.R;

public class PlayServicesNotFoundDialog extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
				.setTitle("Google Play Services")
				.setPositiveButton(android.R.string.ok, this)
				.setMessage(R.string.play_services_not_found);
		
		// Not cancelable, so back or an outside touch won't dismiss it; the OK button is the only
		// one offered.
		setCancelable(false);
		
		return alertBuilder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&"));
			startActivity(i);
			break;

		// Any other button value is ignored.
		default:
			break;
		}
		
	}

}
