/*
 * Reports message ids as delivered by sending the token and a SetDeliveredJson holding the ids to
 * ApiSet.setDelivered. The SetDeliveredMessageResponse comes back unchanged. The body holds
 * whatever array setIds stored, so if setIds was never called its ids field is null.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.gson.SetDeliveredJson;
import com.valvatia.lookaround.api.response.SetDeliveredMessageResponse;

public class SetDeliveredRequest extends
		RetrofitSpiceRequest<SetDeliveredMessageResponse, ApiSet> {

	private String mToken;
	private SetDeliveredJson mSetDeliveredJson;

	public SetDeliveredRequest(String token, SetDeliveredJson setDeliveredJson) {
		super(SetDeliveredMessageResponse.class, ApiSet.class);
		mToken = token;
		mSetDeliveredJson = setDeliveredJson;
	}

	@Override
	public SetDeliveredMessageResponse loadDataFromNetwork() throws Exception {

		return getService().setDelivered(
				mToken, mSetDeliveredJson);
	}
}
