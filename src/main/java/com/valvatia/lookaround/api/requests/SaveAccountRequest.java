/*
 * Sends the edited profile fields as an EditProfileJson body, together with the token, to
 * ApiSet.saveAccount and returns the EditProfileResponse as received. The JSON object is held by
 * reference, so any change made to it before the request runs is what gets sent.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.gson.EditProfileJson;
import com.valvatia.lookaround.api.response.EditProfileResponse;

public class SaveAccountRequest extends
		RetrofitSpiceRequest<EditProfileResponse, ApiSet> {

	private EditProfileJson mEditProfileJson;
	private String mToken;

	public SaveAccountRequest(EditProfileJson editProfileJson, String token) {
		super(EditProfileResponse.class, ApiSet.class);
		mEditProfileJson = editProfileJson;
		mToken = token;
	}

	@Override
	public EditProfileResponse loadDataFromNetwork() throws Exception {

		return getService().saveAccount(
				mToken, mEditProfileJson);
	}
}
