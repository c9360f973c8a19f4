/*
 * RoboSpice request that passes the stored token and user id to ApiSet.blockUser when RoboSpice
 * executes it. It returns the BaseResponse as is, without touching the local database.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.BaseResponse;

public class BlockUserRequest extends RetrofitSpiceRequest<BaseResponse, ApiSet> {

	private String mToken;
	private String mUserId;

	public BlockUserRequest(String token, String userId) {
		super(BaseResponse.class, ApiSet.class);
		mToken = token;
		mUserId = userId;
	}

	@Override
	public BaseResponse loadDataFromNetwork() throws Exception {
		return getService().blockUser(mToken, mUserId);
	}
}
