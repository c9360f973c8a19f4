/*
 * Lets a user choose a nickname, age, sex and avatar, signs them up with the server and then opens
 * the chat screen. onCreate wires the views, fetches the count of people nearby and asks for
 * location permission. If no coordinates are stored, onStart shows a blocking dialog until a
 * LocationChangedEvent arrives. Tapping login runs validate, which shows the license dialog;
 * accepting it calls register, which builds the SignupJson. register either uploads a chosen photo
 * to S3 before signing up or signs up at once with the random avatar id, depending on
 * mCurrentAvatarUri, which every random-avatar reload clears.
 */
package com.valvatia.lookaround.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatia.lookaround.InstanceIdHelper;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.api.gson.SignupJson;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.GetPeopleAroundRequest;
import com.valvatia.lookaround.api.requests.SignupRequest;
import com.valvatia.lookaround.api.response.GetPeopleAroundResponse;
import com.valvatia.lookaround.api.response.SignupResponse;
import com.valvatia.lookaround.dialogs.LicenseDialog;
import com.valvatia.lookaround.dialogs.PlayServicesNotFoundDialog;
import com.valvatia.lookaround.gps.LocationChangedEvent;
import com.valvatia.lookaround.gps.LocationService;
import com.valvatia.lookaround.helpers.AmazonWebHelper;
import com.valvatia.lookaround.helpers.BitmapUtils;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.helpers.Utils;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.widgets.LookNumberPicker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-up screen that listens for its own button, avatar and upload clicks, and for license
 * acceptance from LicenseDialog.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, LicenseDialog.LicenseAcceptListener {

    /**
     * Saripaar annotations declaring a required field with a minimum length of 3; validate itself
     * checks the nickname through isNickValid.
     */
    @Required(order = 1, messageResId = R.string.error_not_filled)
    @TextRule(order = 2,minLength = 3,messageResId = R.string.error_short_password)
    private EditText mNameEditText;
    private ImageView mAvatarImage;
    private TextView mTvPeopleAround;
    /**
     * Id picked by the last getLookAvatarUri call; register sends it as the avatar when no photo
     * was chosen.
     */
    private int mRandomAvatarId;

    private ProgressDialog mCoordinateLoaderDialog;
    /**
     * Built by register and read by getSignupRequest, so register must run before any signup
     * request.
     */
    private SignupJson mData;
    /**
     * Null unless the user picked a photo; then it holds the local content URI, and after a
     * finished upload createPath replaces it with the S3 link.
     */
    private String mCurrentAvatarUri;
    /**
     * Request code shared by the chooser in showSelectionDialogCameraOrGallery and the check in
     * onActivityResult.
     */
    private final int GET_IMAGE_REQUEST = 111;
    /**
     * Request code for the location permission, matched in onRequestPermissionsResult, which then
     * starts LocationService.
     */
    private static final int LOCATION_REQUEST = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
        mNameEditText = (EditText) findViewById(R.id.etLoginName);
        Switch sexSwitch = (Switch)findViewById(R.id.swSex);
        mTvPeopleAround = (TextView) findViewById(R.id.tvPeopleAround);

        //request to API, takes count of people around
        loadPeopleAroundCount();

        String currentNickname = null;
        // Prefills the nickname from a previously stored user, if there is one and it has a
        // nickname.
        AppUser appUser = PrefHelper.getUser();
        if(appUser!=null) {
            currentNickname = appUser.getNickname();
        }
        if(currentNickname!=null) {
            mNameEditText.setText(currentNickname);
        }
        mNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                // Returning false lets the EditText still handle the touch (cursor, keyboard)
                // after focus is forced.
                return false; // let the touch still be handled as usual
            }
        });

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        mAvatarImage = (ImageView)findViewById(R.id.avatarImage);
        mAvatarImage.setOnClickListener(this);

        findViewById(R.id.tvUploadPhoto).setOnClickListener(this);

        // Changing sex swaps the avatar set, so a new random avatar is loaded from the matching
        // folder.
        sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reloadAvatar();
            }
        });

        reloadAvatar();
        // Registration is needed for onEvent to receive LocationChangedEvent and close the
        // coordinate dialog.
        EventBus.getDefault().register(this);

        // LocationService, started with the app, needs this permission to report the location
        // the coordinate dialog waits for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnLogin:
                validate();
                break;
            case R.id.avatarImage:
                reloadAvatar();
                break;
            case R.id.tvUploadPhoto:
                showSelectionDialogCameraOrGallery();
                break;
        }
    }

    /**
     * Makes sure a push token ends up stored under "gcm_token", which register later sends and
     * validate checks.
     */
    private void gcmRegister() {
        // An android id of "0" takes the else branch, which writes a fixed token text and fixed
        // lat/lng so the rest of the flow can proceed without a real token or location.
        if(!LookAroundApp.getAndroidId().equals("0")) {
            InstanceIdHelper idHelper = new InstanceIdHelper(getApplicationContext());
            idHelper.getGcmToken("YOUR_GCM_SENDER_ID");
            String token = PrefHelper.getStringPreference("gcm_token");
            // If no token is stored yet, another token request goes through InstanceIdHelper;
            // otherwise the stored token is written back unchanged.
            if (TextUtils.isEmpty(token)) {
                idHelper.getGcmToken("YOUR_GCM_SENDER_ID");
            } else {
                PrefHelper.setStringPreference("gcm_token", token);
            }
        }
        else {
            PrefHelper.setStringPreference("gcm_token","Сорри, бро. Это эмулятор, хер ты на него отправишь пуш");
            PrefHelper.setDoublePreference("lat",42.6799269);
            PrefHelper.setDoublePreference("lng",26.2899617);
        }
    }

    private void loadPeopleAroundCount() {
        getSpiceManager().execute(new GetPeopleAroundRequest(), new SimpleRequestListener<GetPeopleAroundResponse>() {
            @Override
            public void onRequestSuccess(GetPeopleAroundResponse getPeopleAroundResponse) {
                setPeopleAroundCount(getPeopleAroundResponse);
            }
        });
    }

    /**
     * Formats the count for display: below 1000 it is shown as is, up to 9999 it is divided by
     * 1000 with up to two decimals, and above that with one decimal, followed by the thousands
     * letter. A null response shows a fallback string.
     */
    private void setPeopleAroundCount(GetPeopleAroundResponse getPeopleAroundResponse) {
        if (getPeopleAroundResponse != null){

            float peopleAround = getPeopleAroundResponse.getPeopleAround();
            Log.d("peopleAround",String.valueOf(getPeopleAroundResponse.getPeopleAround()));

            if (peopleAround < 1000) {
                mTvPeopleAround.setText(String.valueOf(getPeopleAroundResponse.getPeopleAround()));}
            else if ((1000 <= peopleAround) && (peopleAround <= 9999)){
                // Example: 1234 becomes 1.234, and "##.##" prints "1.23" plus the thousands
                // letter.
                peopleAround /= 1000;
                DecimalFormat format = new DecimalFormat("##.##");
                String toTvPeopleAround = format.format(peopleAround) + getResources().getString(R.string.letter_for_thousands);
                mTvPeopleAround.setText(toTvPeopleAround);}
            else if (9999 < peopleAround) {
                // Example: 15500 becomes 15.5, and "##.#" prints "15.5" plus the thousands letter.
                peopleAround /= 1000;
                DecimalFormat format = new DecimalFormat("##.#");
                String toTvPeopleAround = format.format(peopleAround) + getResources().getString(R.string.letter_for_thousands);
                mTvPeopleAround.setText(toTvPeopleAround);
            }
        }else{
            mTvPeopleAround.setText(getResources().getString(R.string.number_of_users_if_null_response));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Absolute values are used so that coordinates near zero in any direction count as "no
        // location yet"; both must be under 0.1 for the dialog to appear.
        float lat = Math.abs(PrefHelper.getFloatPreference("lat"));
        float lng = Math.abs(PrefHelper.getFloatPreference("lng"));
        if (lat < 0.1f && lng < 0.1f) {
            // Not cancelable, so the user cannot continue until onEvent or onStop closes it.
            mCoordinateLoaderDialog = new ProgressDialog(this);
            mCoordinateLoaderDialog.setIndeterminate(true);
            mCoordinateLoaderDialog.setCancelable(false);
            mCoordinateLoaderDialog.setMessage(getString(R.string.alert_geo_searching));
            mCoordinateLoaderDialog.show();
        }
        gcmRegister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Class.forName is checked first, and && short-circuits, so GooglePlayServicesUtil is only
        // called when the library class can be loaded; otherwise the user sees
        // PlayServicesNotFoundDialog.
        if (isClass("com.google.android.gms.common.GooglePlayServicesUtil") && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            gcmRegister();
        } else {
            PlayServicesNotFoundDialog playServicesNotFound = new PlayServicesNotFoundDialog();
            playServicesNotFound.show(getFragmentManager(), "playServicesNotFound");
        }
    }

    @Override
    public void onEvent(LocationChangedEvent ignore) {
        closeCoordinateLoaderDialog();
    }

    /**
     * Closes the dialog if it is showing and always clears the field in finally, even when cancel
     * throws IllegalArgumentException, so later calls from onEvent and onStop find null and do
     * nothing.
     */
    private void closeCoordinateLoaderDialog() {
        try {
            if (mCoordinateLoaderDialog != null && mCoordinateLoaderDialog.isShowing()) {
                mCoordinateLoaderDialog.cancel();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } finally {
            mCoordinateLoaderDialog = null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here keeps the dialog from outliving the visible activity; onStart will show a
        // new one if coordinates are still missing.
        closeCoordinateLoaderDialog();
    }

    /**
     * Reports whether a class can be loaded, letting onResume check for the Play Services library
     * before touching it.
     */
    private boolean isClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean isNickValid(String userNickString) {
        // at least 3 characters
        // and only contain alphanumeric characters, hyphen, underscore and dot
        if (userNickString.length()<3){
            return false;
        }else {
            // The regex alone enforces 3 to 15 characters from the allowed set, so a 16-character
            // name fails even though it passes the length check above.
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9-_\\.]{3,15}$");
            Matcher matcher = pattern.matcher(userNickString);
            return matcher.matches();
        }
    }


    /**
     * Each call picks a new random avatar and clears mCurrentAvatarUri, so tapping the avatar or
     * flipping the sex switch discards a chosen photo.
     */
    private void reloadAvatar() {
        ImageLoader.getInstance().displayImage(getLookAvatarUri(), mAvatarImage);
    }

    private String getLookAvatarUri() {
        mCurrentAvatarUri = null;
        String uri = "https://api.chatapp.example//";
        Switch sexSwitch = (Switch) findViewById(R.id.swSex);
        mRandomAvatarId = Utils.getAvatarId();
        // Example: with the switch checked and id 7 the path is "public/avatar/f/7.png"; unchecked
        // gives the "m" folder.
        uri += String.format("public/avatar/%s/%d.png", sexSwitch.isChecked()?"f":"m", mRandomAvatarId);
        return uri;
    }

    /**
     * Sets the avatar on mData and sends the signup. On success it opens ChatActivity and finishes
     * this screen. Error 102 shows the nickname-taken message; any other error shows the
     * missing-fields message.
     */
    private void getSignupRequest(String avatar) {
        mData.setAvatar(avatar);
        getSpiceManager().execute(new SignupRequest(mData, getApplicationContext()), new SimpleRequestListener<SignupResponse>() {
            @Override
            public void onRequestSuccess(SignupResponse signupResponse) {
                if (signupResponse.isSuccess()) {
                    Intent intent = new Intent(LookAroundApp.getApplication(), ChatActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (signupResponse.getError() == 102) {
                        Toast.makeText(getApplicationContext(), R.string.error_code_nickname_exists, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.error_code_fields_missed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * validate nickname
     * show license dialog
     */
    private void validate() {
        // Only a valid nickname opens the license dialog; the token toast is informational and
        // does not stop the flow.
        if ((mNameEditText.getText()!=null) && (isNickValid(mNameEditText.getText().toString()))){
            if(TextUtils.isEmpty(PrefHelper.getStringPreference("gcm_token"))) {
                Toast.makeText(getApplicationContext(), "Please, wait... Connecting to Google services.", Toast.LENGTH_LONG).show();
            }
            showLicenseDialog();
        } else{
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.login_invalid_nick), Toast.LENGTH_LONG).show();
        }
    }

    private void showLicenseDialog() {
        LicenseDialog licenseDialog = new LicenseDialog();
        licenseDialog.show(getSupportFragmentManager(), "license_dialog");
    }

    /**
     * takes data from registration page and past it to request
     */
    private void register() {
        // Reached only after the license is accepted; collects every form value into a fresh
        // SignupJson.
        Switch sexSwitch = (Switch) findViewById(R.id.swSex);
        String nickname = mNameEditText.getText().toString();
        LookNumberPicker num = (LookNumberPicker)findViewById(R.id.npAge);
        int age = num.getValue();
        mData = new SignupJson(PrefHelper.getFloatPreference("lat"), PrefHelper.getFloatPreference("lng"));
        mData.setNickname(nickname);
        mData.setDeviceId(LookAroundApp.getAndroidId());

        // If creating the device token fails, the exception is only printed and signup continues
        // without that token.
        try {
            mData.setDeviceToken(SignupJson.createDeviceToken(getApplicationContext()));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int sex = sexSwitch.isChecked() ? 0 : 1;//for sending on server

        mData.setSex(sex); // 0 - female, 1 - male
        mData.setAge(age);
        mData.setGcmToken(PrefHelper.getStringPreference("gcm_token"));
        // A chosen photo goes through uploadPhotoToAWS, which calls getSignupRequest itself after
        // the upload; otherwise the random avatar id is sent as the avatar string.
        if(mCurrentAvatarUri != null){
            uploadPhotoToAWS();
        }else getSignupRequest(String.valueOf(mRandomAvatarId));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GET_IMAGE_REQUEST && resultCode == RESULT_OK) {
            Uri uriPhoto = data.getData();
            // Camera apps that return no URI put a thumbnail Bitmap in the "data" extra; it is
            // saved through BitmapUtils to obtain a URI.
            if(data.getExtras() != null && uriPhoto == null){
                Bitmap bmp = (Bitmap) data.getExtras().get("data");
                try {
                    uriPhoto = BitmapUtils.getImageUri(this, bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Setting this makes register upload the photo instead of sending the random avatar
            // id. With no photo (nothing returned, or the thumbnail not saved) the avatar stays.
            if (uriPhoto != null) {
                mCurrentAvatarUri = uriPhoto.toString();
                showPhotoOrImage(uriPhoto);
            }
        }
    }

    private void showPhotoOrImage(Uri data) {
        mAvatarImage.setImageURI(data);
    }

    /**
     * Does nothing until checkPhotoPermission passes; the permission callback calls this method
     * again once every requested permission is granted.
     */
    private void showSelectionDialogCameraOrGallery() {
        if (checkPhotoPermission()) {
            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            // One explicit intent per installed camera activity, so each camera shows up as its
            // own entry in the chooser.
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                cameraIntents.add(intent);
            }

            final Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_PICK);
            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // The gallery pick is the chooser's main intent and the camera intents are added as
            // extra choices; either result returns with GET_IMAGE_REQUEST.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Photo");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, GET_IMAGE_REQUEST);
        }
    }

    private boolean checkPhotoPermission() {
        // Runtime permissions only apply from Marshmallow on; older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int PER_REQ = 102;
            ArrayList<String> permissionsToRequest = new ArrayList<>();

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Asks only for the permissions still denied and returns false; the flow resumes in
            // onRequestPermissionsResult under request code 102.
            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), PER_REQ);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Matches PER_REQ in checkPhotoPermission; any denied result stops here, and only a
            // fully granted request reopens the photo chooser.
            case 102:

                if (grantResults.length > 0) {
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_DENIED){
                            return;
                        }
                    }

                    showSelectionDialogCameraOrGallery();
                }
                break;

            case LOCATION_REQUEST:
                // Only the first result, fine location, is checked before starting
                // LocationService.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, LocationService.class));
                }
                break;
        }
    }

    /**
     * Uploads the chosen photo to the bucket under a random UUID key with public read access. When
     * the transfer completes, the path is rewritten to the public link and signup runs.
     */
    private void uploadPhotoToAWS() {
        final UUID uuid = UUID.randomUUID();
        try {
            File file = Utils.getFileFromContentUri(this, Uri.parse(mCurrentAvatarUri));
            TransferObserver transferObserver = AmazonWebHelper.getTransferUtilityInstance(getApplicationContext())
                    .upload(
                            getString(R.string.aws_bucket_name),     /* The bucket to upload to */
                            uuid + getString(R.string.aws_file_extend),    /* The key for the uploaded object */
                            file,        /* The file where the data to upload exists */
                            CannedAccessControlList.PublicRead); //Access list

            transferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED){
                        // createPath must run before getSignupRequest so the signup sends the S3
                        // link instead of the local content URI.
                        createPath(uuid);
                        getSignupRequest(mCurrentAvatarUri);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

                @Override
                public void onError(int id, Exception ex) {reloadAvatar();}
            });
        } catch (IOException e) {
            // If the file cannot be read, nothing is uploaded and no signup request is sent.
            e.printStackTrace();
        }
    }

    private void createPath(UUID uuid) {
        // Fills the link template with the bucket name and the same UUID-based key used for the
        // upload.
        mCurrentAvatarUri = String.format(getString(R.string.aws_photo_link_template), getString(R.string.aws_bucket_name),
                uuid + getString(R.string.aws_file_extend));
    }

    @Override
    public void onLicenseAccept() {
        // License acceptance is the only caller of register in this class, so signup always
        // follows the dialog.
        register();
    }
}
