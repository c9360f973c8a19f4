/*
 * Declares the app's REST calls as a Retrofit interface, where each method is one blocking HTTP
 * request whose JSON reply is parsed into the declared response type. Calls that act for a
 * signed-in user take the session token as a parameter and send it in the x-auth-token header.
 * Request objects passed as @Body are serialized by the adapter's converter. Only getPeopleAround
 * is a GET and sends no token. Some paths end in a slash and some do not, and each must match the
 * server route exactly.
 */
package com.valvatia.lookaround.api;

import com.valvatia.lookaround.api.gson.EditProfileJson;
import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.gson.SetDeliveredJson;
import com.valvatia.lookaround.api.gson.SignupJson;
import com.valvatia.lookaround.api.response.AuthResponse;
import com.valvatia.lookaround.api.response.BaseResponse;
import com.valvatia.lookaround.api.response.EditProfileResponse;
import com.valvatia.lookaround.api.response.GetAccountResponse;
import com.valvatia.lookaround.api.response.GetNearbyUsersResponse;
import com.valvatia.lookaround.api.response.GetPeopleAroundResponse;
import com.valvatia.lookaround.api.response.GetUndeliveredMessagesResponse;
import com.valvatia.lookaround.api.response.SetDeliveredMessageResponse;
import com.valvatia.lookaround.api.response.SignupResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface ApiSet {

    @Headers("Content-Type: application/json")
    @POST("/api/signup/")
    public SignupResponse signup(@Body SignupJson json);
    
    /**
     * The uuid goes out as the whole request body rather than as a field of a JSON object.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/getAccount/")
    public GetAccountResponse getAccount(@Body String uuid);
    
    /**
     * The token is the only input and travels in the header; there is no body even though a JSON
     * content type is declared.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/auth/")
    public AuthResponse auth(@Header("x-auth-token") String token);
    
    @GET("/api/getCount")
    public GetPeopleAroundResponse getPeopleAround();
    
    @Headers("Content-Type: application/json")
    @POST("/api/saveAccount/")
    public EditProfileResponse saveAccount(@Header("x-auth-token") String token, @Body EditProfileJson json);

    @Headers("Content-Type: application/json")
    @POST("/api/getNearbyUsers")
    public GetNearbyUsersResponse getNearbyUsers(@Header("x-auth-token") String token, @Body GetNearbyUsersJson json);

    @Headers("Content-Type: application/json")
    @POST("/api/getUndelivered")
    public GetUndeliveredMessagesResponse getUndelivered(@Header("x-auth-token") String token);

    @Headers("Content-Type: application/json")
    @POST("/api/setDelivered")
    public SetDeliveredMessageResponse setDelivered(@Header("x-auth-token") String token, @Body SetDeliveredJson json);

    @Headers("Content-Type: application/json")
    @POST("/api/logout")
    public BaseResponse logout(@Header("x-auth-token") String token);

    /**
     * Block and unblock differ only in their path and share the same token header and raw uuid
     * body.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/blockUser")
    public BaseResponse blockUser(@Header("x-auth-token") String token, @Body String uuid);

    @Headers("Content-Type: application/json")
    @POST("/api/unblockUser")
    public BaseResponse unblockUser(@Header("x-auth-token") String token, @Body String uuid);
}
