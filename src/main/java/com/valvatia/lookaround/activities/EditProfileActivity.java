/*
 * Edits the nickname, age, sex, map visibility and avatar of the user stored by PrefHelper, then
 * sends them to the server and stores them locally. The save button runs a nickname check and then
 * the Validator. Its onSuccess builds mData from the widgets and picks the avatar value; a newly
 * picked photo is first uploaded to S3, and its public link is used instead. getEditProfileRequest
 * sends the request, and only its success calls saveChanges, which writes mCurrentUser to
 * preferences, mSocketService and the users table and then finishes with RESULT_OK.
 * mCurrentAvatarUri holds the shared avatar state: init sets it to the stored avatar, a picked
 * photo or the S3 link replaces it, and avatarImage or swSex clicks reset it to null.
 */
package com.valvatia.lookaround.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.api.gson.EditProfileJson;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.SaveAccountRequest;
import com.valvatia.lookaround.api.response.EditProfileResponse;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.helpers.AmazonWebHelper;
import com.valvatia.lookaround.helpers.BitmapUtils;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.helpers.Utils;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.widgets.LookNumberPicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditProfileActivity extends BaseSocketActivity implements View.OnClickListener {
    private Validator mValidator;
    private LookNumberPicker mAge;
    private EditText mNick;
    private Switch mSex;
    private Switch mOnMap;
    /**
     * Avatar number from Utils.getAvatarId, redrawn on each avatarImage or swSex click. It stays 0
     * until the first such click, so a null stored avatar would send "0".
     */
    private int mRandomAvatarId;
    /**
     * Request body built in the validation onSuccess. It is null before that, and
     * getEditProfileRequest sends nothing while it is null.
     */
    private EditProfileJson mData;
    private String mCurrentAvatarUri;
    private ImageView mAvatarImage;
    /**
     * Request code for the photo chooser; onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int GET_IMAGE_REQUEST = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // mCurrentUser must be set before init, which reads every field from it.
        mCurrentUser = PrefHelper.getUser();
        init();
    }

    @Override
    protected void validateActionBar(ActionBar actionBar) {
        View view = findViewById(R.id.ivUserAvatar);
        view.setClickable(false);
    }

    private void init() {
        loadAvatar();
        // Starts as the stored avatar, which a save sends as it is. A photo picked here replaces
        // it and takes the upload path; avatarImage or swSex reset it to null.
        mCurrentAvatarUri = mCurrentUser.getAvatar();
        mNick = (EditText) findViewById(R.id.etLoginName);
        mNick.setText(mCurrentUser.getNickname());
        mNick.clearFocus();
        mAge = (LookNumberPicker) findViewById(R.id.npAge);
        mAge.setNumber(mCurrentUser.getAge());
        mSex = (Switch) findViewById(R.id.swSex);
        // Checked means female, the same mapping saveChanges uses.
        mSex.setChecked(mCurrentUser.getSex() == Sex.FEMALE);
        mSex.setOnClickListener(this);
        mOnMap = (Switch) findViewById(R.id.swOnMap);
        if (mCurrentUser.getOpenLocation() == 1) {
            mOnMap.setChecked(true);
        } else {
            mOnMap.setChecked(false);
        }
        // Writes the choice to mCurrentUser at once, before any save; saveChanges sets the same
        // value again from the switch.
        mOnMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCurrentUser.setOpenLocation(1);
                } else {
                    mCurrentUser.setOpenLocation(0);
                }
            }
        });
        // The Validator is built around mNick and reports to mValidationListener; validate is
        // called only from the save button.
        mValidator = new Validator(mNick);
        mValidator.setValidationListener(mValidationListener);
        findViewById(R.id.tvChangePhoto).setOnClickListener(this);
    }

    /**
     * Called from the save request's success callback. It copies the widgets into mCurrentUser,
     * stores the user with PrefHelper, calls mSocketService.updateProfile, updates the matching
     * UsersAroundTable row, and then returns RESULT_OK and closes.
     */
    public void saveChanges() {
        // After avatarImage or swSex reset mCurrentAvatarUri, the avatar is rebuilt from the
        // current sex and mRandomAvatarId.
        if (mCurrentAvatarUri != null) {
            mCurrentUser.setAvatar(mCurrentAvatarUri);
        } else {
            mCurrentUser.setAvatar(Utils.getAvatarUri(mSex.isChecked(), mRandomAvatarId));
        }
        if (mSex.isChecked()) {
            mCurrentUser.setSex(Sex.FEMALE);
        } else {
            mCurrentUser.setSex(Sex.MALE);
        }
        if (mOnMap.isChecked()) {
            mCurrentUser.setOpenLocation(1);
        } else {
            mCurrentUser.setOpenLocation(0);
        }
        mCurrentUser.setAge(mAge.getValue());
        mCurrentUser.setNickname(mNick.getText().toString());
        PrefHelper.setUser(mCurrentUser);
        mSocketService.updateProfile();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("sex", mCurrentUser.getSex().toInt());
        values.put("avatar", mCurrentUser.getAvatar());
        values.put("age", mCurrentUser.getAge());
        values.put("nickname", mCurrentUser.getNickname());
        values.put("open_location", mCurrentUser.getOpenLocation());
        // Only the row whose UUID column equals the user's UUID is targeted.
        String where = UsersAroundTable.Columns.UUID + "=?";
        String[] whereArgs = new String[]{String.valueOf(mCurrentUser.getUuid())};
        resolver.update(UsersAroundTable.URI, values, where, whereArgs);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Callbacks for mValidator.validate(). firstElement remembers the first failing field within
     * one validation run.
     */
    private Validator.ValidationListener mValidationListener = new Validator.ValidationListener() {
        private EditText firstElement;

        @Override
        public void preValidation() {
            // onFailure sets a message only on a field without an error, so the old error must be
            // cleared before each run.
            mNick.setError(null);
            firstElement = null;
        }

        @Override
        public void onSuccess() {
            mData = new EditProfileJson();
            // These lookups return the same views already held in mSex, mOnMap and mAge.
            Switch sex = (Switch) findViewById(R.id.swSex);
            Switch map = (Switch) findViewById(R.id.swOnMap);
            LookNumberPicker age = (LookNumberPicker) findViewById(R.id.npAge);
            mData.setSex(Sex.valueOf(sex.isChecked()).toInt());
            mData.setAge(age.getValue());
            mData.setNickname(mNick.getText().toString());
            if (map.isChecked()) {
                mData.setOpenLocation(1);
            } else {
                mData.setOpenLocation(0);
            }
            // A photo picked here goes to S3 first and the request carries its public link. The
            // unchanged stored avatar is sent as it is. Otherwise the request carries only the
            // random avatar id as text.
            if (mCurrentAvatarUri == null) {
                // For example, with avatar id 7 the request carries "7".
                getEditProfileRequest(String.valueOf(mRandomAvatarId));
            } else if (mCurrentAvatarUri.equals(mCurrentUser.getAvatar())) {
                getEditProfileRequest(mCurrentAvatarUri);
            } else {
                uploadPhotoToAWS();
            }
        }


        @Override
        public void onFailure(View failedView, Rule<?> failedRule) {
            Log.i("ValidationListener", "onFailure");
            if (failedView instanceof EditText) {
                EditText t = (EditText) failedView;
                if (t.getError() == null) {
                    t.setError(failedRule.getFailureMessage());
                }
                if (firstElement == null) {
                    t.requestFocus();
                    firstElement = t;
                }
            }
        }

        @Override
        public void onValidationCancelled() {

        }
    };


    /**
     * Displays mCurrentUser's avatar, which onClick and the upload error path change before
     * calling this. The click listener is attached again on every call.
     */
    private void loadAvatar() {
        mAvatarImage = (ImageView) findViewById(R.id.avatarImage);
        mAvatarImage.setOnClickListener(this);
        if (mCurrentUser != null) {
            ImageLoader.getInstance().displayImage(mCurrentUser.getAvatar(), mAvatarImage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatarImage:
            case R.id.swSex:
                // Dropping the picked or stored avatar makes save use a random one. The new id
                // builds a URI for the current sex, and loadAvatar shows it at once.
                mCurrentAvatarUri = null;
                mRandomAvatarId = Utils.getAvatarId();
                mCurrentUser.setAvatar(Utils.getAvatarUri(mSex.isChecked(), mRandomAvatarId));
                loadAvatar();
                break;
            case R.id.tvChangePhoto:
                showCameraOrGalleryDialog();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnSave:
                // A nick rejected by Utils.isNickValid only shows a toast; the validator and the
                // request never run.
                if (Utils.isNickValid(mNick.getText().toString())){
                    mValidator.validate();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.login_invalid_nick),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true when nothing needs asking: below Android 6.0, or when camera, read and write
     * storage are all granted. Otherwise it requests the missing permissions with code 102 and
     * returns false, and onRequestPermissionsResult reopens the dialog.
     */
    private boolean checkPhotoPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionDenied = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                permissionDenied.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionDenied.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionDenied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionDenied.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionDenied.toArray(new String[permissionDenied.size()]), 102);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102:
                // An empty result opens nothing, and a single denied permission also stops here.
                if (grantResults.length > 0) {
                    for (int perm : grantResults) {
                        if (perm == PackageManager.PERMISSION_DENIED) {
                            return;
                        }
                    }
                    showCameraOrGalleryDialog();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_IMAGE_REQUEST && resultCode == RESULT_OK) {
            Uri selectedimg = data.getData();
            // A camera capture without an output URI returns a thumbnail Bitmap in the "data"
            // extra, which BitmapUtils.getImageUri saves to obtain a URI. If that throws,
            // selectedimg stays null and nothing changes.
            if (data.getExtras() != null && selectedimg == null) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                try {
                    selectedimg = BitmapUtils.getImageUri(this, photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (selectedimg != null) {
                // This URI differs from the stored avatar, so onSuccess takes the upload path.
                mCurrentAvatarUri = selectedimg.toString();
                showPhotoOrImage(selectedimg);
            }
        }
    }

    private void showPhotoOrImage(Uri data) {
        mAvatarImage.setImageURI(data);
    }

    /**
     * Builds one chooser with the gallery pick of external images as its main target, plus one
     * explicit capture intent for each camera activity found, so both kinds appear in a single
     * list.
     */
    private void showCameraOrGalleryDialog() {
        if (checkPhotoPermission()) {
            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                // Pinning each copy to one camera activity makes the chooser list them as separate
                // entries.
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                cameraIntents.add(intent);
            }
            Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_PICK);
            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Photo");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, GET_IMAGE_REQUEST);
        }
    }

    private void uploadPhotoToAWS() {
        // A fresh random UUID plus aws_file_extend forms the object key, so each upload gets a new
        // key that createPath reuses.
        final UUID uuid = UUID.randomUUID();
        try {
            File file = Utils.getFileFromContentUri(this, Uri.parse(mCurrentAvatarUri));
            // Public-read access lets anyone read the object at the link createPath builds.
            TransferObserver observer = AmazonWebHelper.getTransferUtilityInstance(
                    getApplicationContext()).
                    upload(getString(R.string.aws_bucket_name),
                            uuid + getString(R.string.aws_file_extend),
                            file,
                            CannedAccessControlList.PublicRead);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is handled. The S3 link replaces the local URI in
                    // mCurrentAvatarUri before the request, so saveChanges later stores the link
                    // rather than the local URI.
                    if (state == TransferState.COMPLETED) {
                        createPath(uuid);
                        getEditProfileRequest(mCurrentAvatarUri);

                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    // On failure no request is sent. The screen shows mCurrentUser's avatar again,
                    // while mCurrentAvatarUri still holds the local photo.
                    loadAvatar();
                }
            });
        } catch (IOException e) {
            // If the content URI cannot be turned into a file, nothing is uploaded or sent.
            e.printStackTrace();
        }
    }

    /**
     * Sends mData with the given avatar value and the user's token, and does nothing while mData
     * is null. Only onRequestSuccess is overridden, and it leads to saveChanges.
     */
    private void getEditProfileRequest(String avatar) {
        if (mData != null) {
            mData.setAvatar(avatar);
            getSpiceManager().execute(new SaveAccountRequest(mData, mCurrentUser.getToken()),
                    new SimpleRequestListener<EditProfileResponse>() {
                        @Override
                        public void onRequestSuccess(EditProfileResponse editProfileResponse) {
                            saveChanges();
                        }
                    });
        }
    }

    /**
     * Fills aws_photo_link_template with the bucket name and the same key used in
     * uploadPhotoToAWS, and stores the resulting link in mCurrentAvatarUri.
     */
    private void createPath(UUID uuid) {
        mCurrentAvatarUri = String.format(getString(R.string.aws_photo_link_template),
                getString(R.string.aws_bucket_name),
                uuid + getString(R.string.aws_file_extend));

    }
}
