/*
 * Fetches nearby users from the server and mirrors them into the UsersAround content provider
 * before returning the response. It first marks every stored row offline with one update. It then
 * queues one insert per returned user and applies them as a single batch under the app's package
 * authority, so users missing from the reply stay offline. The server call comes first, so a
 * network failure throws before any local row changes.
 */
package com.valvatia.lookaround.api.requests;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.api.ApiSet;
import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.response.GetNearbyUsersResponse;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetNearbyUsersRequest extends RetrofitSpiceRequest<GetNearbyUsersResponse, ApiSet> {

    private GetNearbyUsersJson mGetNearbyUsersJson;
    private String mToken;

    public GetNearbyUsersRequest(GetNearbyUsersJson getNearbyUsersJson, String token) {
        super(GetNearbyUsersResponse.class, ApiSet.class);
        mGetNearbyUsersJson = getNearbyUsersJson;
        mToken = token;
    }

    @Override
    public GetNearbyUsersResponse loadDataFromNetwork() throws Exception {

        GetNearbyUsersResponse getNearbyUsersResponse =
                getService().getNearbyUsers(mToken, mGetNearbyUsersJson);

        // at first time all user are offline
        ContentResolver contentResolver = LookAroundApp.getApplication().getContentResolver();

        /******** update all to offline *********/

        ContentValues contentValues = new ContentValues();

        // Setting ONLINE to 0 with a null selection updates every row, including the signed-up
        // user's own row with id 0.
        contentValues.put(UsersAroundTable.Columns.ONLINE.getName(), 0);
        contentResolver.update(UsersAroundTable.URI, contentValues, null, null);

        /****** when get new nearby user, we insert/update we set new onlion status */

        List<User> listUsers = Arrays.asList(getNearbyUsersResponse.getNearbyUsers());
        // When the reply is empty the batch is skipped, and every row stays offline.
        if (listUsers.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (User user : listUsers) {
                // Adds one insert per returned user, in reply order, built from
                // User.toContentValues.
                ContentProviderOperation operation = ContentProviderOperation.newInsert(
                        UsersAroundTable.URI).withValues(User.toContentValues(user)).build();
                operations.add(operation);
            }
            try {
                contentResolver.applyBatch(LookAroundApp.getApplication().getPackageName(),
                        operations);
            } catch (OperationApplicationException | RemoteException e) {
                // A failed batch is only logged, so the response still reaches the listener even
                // though the table was not updated.
                e.printStackTrace();
            }
        }

        return getNearbyUsersResponse;
    }
}
