/*
 * Counterpart of BlockUserRequest that sends the token and user id to ApiSet.unblockUser and
 * returns the BaseResponse unchanged. It does not alter the local block state that
 * DbController.isUserBlocked reads.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.BaseResponse;

public class UnblockUserRequest extends RetrofitSpiceRequest<BaseResponse, ApiSet> {

	private String mToken;
	private String mUserId;

	public UnblockUserRequest(String token, String userId) {
		super(BaseResponse.class, ApiSet.class);
		mToken = token;
		mUserId = userId;
	}

	@Override
	public BaseResponse loadDataFromNetwork() throws Exception {

		return getService().unblockUser(mToken, mUserId);
	}
}
