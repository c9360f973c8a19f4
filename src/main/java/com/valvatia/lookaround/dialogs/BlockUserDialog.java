/*
 * Asks the user to confirm blocking or unblocking another user and applies the choice. The dialog
 * text is picked from the local blocked state when the dialog is built. On Yes, the local
 * blocked_users table is changed first, and the matching block or unblock request is then sent to
 * the server only when a stored app user with a token exists; No does nothing.
 */
package com.valvatia.lookaround.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.api.interfaces.SpiceContext;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.BlockUserRequest;
import com.valvatia.lookaround.api.requests.UnblockUserRequest;
import com.valvatia.lookaround.db.BlockedUsersTable;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.service.AppService;

/**
 * Dialog to block or unblock user
 * 
 */
public class BlockUserDialog extends DialogFragment implements DialogInterface.OnClickListener, SpiceContext {
	
	/**
	 * Set from the "user" argument in onCreateDialog, so the fragment must be created with a
	 * Serializable User under that key.
	 */
	User mUser = null;
	
	SpiceManager mSpiceManager = new SpiceManager(AppService.class);
	/**
	 * Starts the manager lazily with the application context, so the first request starts it.
	 */
	@Override
	public SpiceManager getSpiceManager() {
		if (!mSpiceManager.isStarted()) {
			mSpiceManager.start(getActivity().getApplicationContext());
		}
		return mSpiceManager;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mUser = (User) getArguments().getSerializable("user");

		AlertDialog.Builder adb = 
				new AlertDialog.Builder(getActivity())		
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this);
		
		String message;
		// Chooses the unblock or block title and text from the current local state, and the
		// nickname fills the format string.
		if (DbController.isUserBlocked(mUser.getUuid())) {
			message = String.format(getString(R.string.unblock_dialog_text), mUser.getNickname());
			adb.setTitle(R.string.unblock_dialog_title);
		} else {
			message = String.format(getString(R.string.block_dialog_text), mUser.getNickname());
			adb.setTitle(R.string.block_dialog_title);
		}

		adb.setMessage(message);

		return adb.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		switch (which) {
			case Dialog.BUTTON_POSITIVE:

				ContentResolver resolver = getActivity().getContentResolver();
				
				// state before the local change decides which request goes to the server
				boolean wasBlocked = DbController.isUserBlocked(mUser.getUuid());
				
				ContentValues blockedUser = new ContentValues();
				if (wasBlocked) {
					
					// unblock user in database
					blockedUser.put(BlockedUsersTable.Columns.BLOCKED.getName(), 0);
					
					String whereClause = BlockedUsersTable.Columns.UUID.getName() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(mUser.getUuid()));
					// The uuid is escaped with sqlEscapeString inside the where clause, so no
					// selection arguments are passed.
					resolver.delete(BlockedUsersTable.URI, whereClause, null);
				} else {
					// block user in database
					blockedUser.put(BlockedUsersTable.Columns.BLOCKED.getName(), 1);
					blockedUser.put(BlockedUsersTable.Columns.UUID.getName(), mUser.getUuid());
					resolver.insert(BlockedUsersTable.URI, blockedUser);
					
					// Blocking also removes every stored message from this user.
					DbController.deleteAllUserMessages(mUser.getUuid());
				}

				AppUser preferencesUser = PrefHelper.getUser();
				// Without a stored user or token, the change stays local and no request is sent.
				if (preferencesUser != null && preferencesUser.getToken() != null) {
					if (wasBlocked) {
						getSpiceManager().execute(new UnblockUserRequest(preferencesUser.getToken(), mUser.getUuid()), new SimpleRequestListener());
					} else {
						getSpiceManager().execute(new BlockUserRequest(preferencesUser.getToken(), mUser.getUuid()), new SimpleRequestListener());
					}
				} 
				break;

			default:
				break;
		}
	}
}
