/*
 * A RoboSpice service that runs the Retrofit requests declared in ApiSet; activities reach it
 * through BaseActivity's SpiceManager.
 */
package com.valvatia.lookaround.service;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.ServerApi;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * RoboSpice service that runs the ApiSet requests against ServerApi.BASE_URL.
 */
public class AppService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        // ApiSet methods can be used by requests only after this registration.
        addRetrofitInterface(ApiSet.class);
    }

    @Override
    protected String getServerUrl() {
        return ServerApi.BASE_URL;
    }

    @Override
    protected Converter createConverter() {
        // Using the shared ServerApi Gson keeps network JSON and the stored user in one format.
        return new GsonConverter(ServerApi.GSON);
    }
}
