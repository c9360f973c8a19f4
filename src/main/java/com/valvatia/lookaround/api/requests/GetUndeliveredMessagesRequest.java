/*
 * Downloads undelivered messages for the token and inserts each one into the Messages table,
 * skipping senders that DbController reports as blocked. The chat type sets the chat id:
 * general-chat messages go to chat 0, and private ones go to the chat that DbController.getChatId
 * finds for the sender. A message is marked read only when its chat is the one open now. A null
 * list inserts nothing, and the response is returned either way.
 */
package com.valvatia.lookaround.api.requests;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.GetUndeliveredMessagesResponse;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.model.UndeliveredMessage;

public class GetUndeliveredMessagesRequest extends
		RetrofitSpiceRequest<GetUndeliveredMessagesResponse, ApiSet> {

	private String mToken;
	/**
	 * Id of the chat on screen; 0 means the general chat, and any other value is compared with
	 * private chat ids.
	 */
	private int mCurrentChatId;

	public GetUndeliveredMessagesRequest(String token, int currentChatId) {
		super(GetUndeliveredMessagesResponse.class, ApiSet.class);
		mToken = token;
		mCurrentChatId = currentChatId;
	}

	@Override
	public GetUndeliveredMessagesResponse loadDataFromNetwork() throws Exception {

		GetUndeliveredMessagesResponse undeliveredMessagesResponse = getService().getUndelivered(
				mToken);

		if (undeliveredMessagesResponse.getUndeliveredMessages() != null) {
			ContentResolver contentResolver = LookAroundApp.getApplication().getContentResolver();
			for (UndeliveredMessage undeliveredMessage : undeliveredMessagesResponse
					.getUndeliveredMessages()) {
				if (!DbController.isUserBlocked(undeliveredMessage.getUuid())) {
					ContentValues contentValues = undeliveredMessage.toContentValues();

					// chat type 0: general chat
					if (undeliveredMessage.getChatType() == 0) {

						// if you are in general chat your messages will be read;
						if (mCurrentChatId == 0) {
							contentValues.put(MessagesTable.Columns.IS_READ.getName(), 1);
						} else {
							contentValues.put(MessagesTable.Columns.IS_READ.getName(), 0);
						}
						contentValues.put(MessagesTable.Columns.CHAT_ID.getName(), 0);

					// chat type 1: private chat
					} else if (undeliveredMessage.getChatType() == 1) {

						// For example, with mCurrentChatId 5, a sender whose private chat is 5
						// gets IS_READ 1, and one whose chat is 7 gets 0.
						long chatId = DbController.getChatId(undeliveredMessage.getUuid(), 1);
						// if you are in the chat with the user from messages
						// your messages will be read;
						if (mCurrentChatId == chatId) {
							contentValues.put(MessagesTable.Columns.IS_READ.getName(), 1);
						} else {
							contentValues.put(MessagesTable.Columns.IS_READ.getName(), 0);
						}
						contentValues.put(MessagesTable.Columns.CHAT_ID.getName(), chatId);
					}

					// Messages with chat types other than 0 and 1 are still inserted, carrying
					// only the values from toContentValues.
					contentResolver.insert(MessagesTable.URI, contentValues);
				}
			}
		}
		return undeliveredMessagesResponse;
	}
}
