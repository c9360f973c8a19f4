/*
 * The application object keeps itself in a static field so that helpers without a Context can
 * reach it. At process start it initialises the shared image loader and starts location tracking.
 */
package com.valvatia.lookaround;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvatia.lookaround.gps.LocationService;

public class LookAroundApp extends Application {

    /**
     * Null until onCreate runs; PrefHelper and DbHelper reach preferences and the database through
     * it.
     */
    private static LookAroundApp sApplication;

    public static LookAroundApp getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else here so that static calls made after this point find the
        // application.
        sApplication = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        startService(new Intent(this, LocationService.class));
    }

    /**
     * "0" on an emulator, otherwise the device's ANDROID_ID.
     */
    public static String getAndroidId() {
        if (isAndroidEmulator()) {
            return "0";
        }
        // Reads the secure setting through the stored application, so it must not run before
        // onCreate.
        return Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAndroidEmulator() {
        // Any single one of these build markers counts, so a real device that matches one of them
        // also gets "0".
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.startsWith("sdk");
    }
}
