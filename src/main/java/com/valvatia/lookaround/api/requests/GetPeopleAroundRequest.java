package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.GetPeopleAroundResponse;

public class GetPeopleAroundRequest extends RetrofitSpiceRequest<GetPeopleAroundResponse, ApiSet> {

	public GetPeopleAroundRequest() {
		super(GetPeopleAroundResponse.class, ApiSet.class);
	}

	@Override
	public GetPeopleAroundResponse loadDataFromNetwork() throws Exception {

		// Sends no token or location, and the result is returned without writing to local tables.
		return getService().getPeopleAround();
	}
}
