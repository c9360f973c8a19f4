/*
 * RoboSpice request that sends the stored token to ApiSet.logout and returns the BaseResponse
 * unchanged; nothing local is cleared here.
 */
package com.valvatia.lookaround.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.response.BaseResponse;

public class LogoutRequest extends RetrofitSpiceRequest<BaseResponse, ApiSet> {

    private String mToken;

    public LogoutRequest(String token) {
        super(BaseResponse.class, ApiSet.class);
        this.mToken = token;
    }

    @Override
    public BaseResponse loadDataFromNetwork() throws Exception {
        return getService().logout(mToken);
    }
}
