/*
 * RoboSpice request that, when executed, calls the Retrofit ApiSet auth endpoint with the stored
 * token and returns the AuthResponse unchanged, writing nothing locally.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.AuthResponse;

public class AuthRequest extends RetrofitSpiceRequest<AuthResponse, ApiSet> {

	private String mToken;

	public AuthRequest(String token) {
		super(AuthResponse.class, ApiSet.class);
		mToken = token;
	}

	@Override
	public AuthResponse loadDataFromNetwork() throws Exception {

		return getService().auth(mToken);
	}
}
