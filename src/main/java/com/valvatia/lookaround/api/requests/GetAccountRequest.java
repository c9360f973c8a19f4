/*
 * Fetches an account by uuid through ApiSet.getAccount. Unlike most requests here it sends no
 * token, only the uuid given to the constructor, and it returns the response unchanged.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.GetAccountResponse;

public class GetAccountRequest extends
		RetrofitSpiceRequest<GetAccountResponse, ApiSet> {

	private String mUuid;

	public GetAccountRequest(String uuid) {
		super(GetAccountResponse.class, ApiSet.class);
		mUuid = uuid;
	}

	@Override
	public GetAccountResponse loadDataFromNetwork() throws Exception {

		return getService().getAccount(mUuid);
	}
}
