/*
 * Registers the device through ApiSet.signup and, on success, completes the returned AppUser from
 * the request body before saving it. The location, sex and returned token are copied onto the
 * user, which PrefHelper stores. The same user is then inserted into the UsersAround table with
 * its id forced to 0. A failed signup is returned without any local writes.
 */
package com.valvatia.lookaround.api.requests;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.gson.SignupJson;
import com.valvatia.lookaround.api.response.SignupResponse;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.Sex;

public class SignupRequest extends RetrofitSpiceRequest<SignupResponse, ApiSet> {

	private Context mContext;
	private SignupJson mSignupJson;

	public SignupRequest(SignupJson signupJson, Context context) {
		super(SignupResponse.class, ApiSet.class);
		mSignupJson = signupJson;
		mContext = context;
	}

	@Override
	public SignupResponse loadDataFromNetwork() throws Exception {

		SignupResponse signupResponse = getService().signup(mSignupJson);

		if (signupResponse.isSuccess()) {
			AppUser appUser = signupResponse.getUser();
			// Index 0 of the location array is latitude and index 1 is longitude, the order in
			// which BaseGson's constructor stores them.
			appUser.setLatitude(mSignupJson.getLocation()[0]);
			appUser.setLongitude(mSignupJson.getLocation()[1]);
			appUser.setToken(signupResponse.getToken());
			appUser.setSex(Sex.valueOf(mSignupJson.getSex()));
			PrefHelper.setUser(appUser);

			// insert me in UsersAround table
			ContentResolver contentResolver = mContext.getContentResolver();
			ContentValues contentValues = UsersAroundTable.toContentValues(appUser, true);
			// Replaces the id in the values, so the user's own row always gets id 0.
			contentValues.put(UsersAroundTable.Columns.ID.getName(), 0);

			contentResolver.insert(UsersAroundTable.URI, contentValues);
		}

		return signupResponse;
	}
}
