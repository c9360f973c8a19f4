/*
 * Builds one shared S3 TransferUtility lazily, on the first request, with anonymous credentials
 * against S3_ENDPOINT.
 */
package com.valvatia.lookaround.helpers;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Uploads go to the S3 endpoint named by the system property lookaround.s3 (default: AWS).
 */
public class AmazonWebHelper {

    /**
     * Read once, when the class loads; changing the property afterwards has no effect.
     */
    public static final String S3_ENDPOINT = System.getProperty("lookaround.s3", "https://s3.amazonaws.com");

    private static TransferUtility sTransferUtility;

    /**
     * Synchronized so that concurrent first calls build only one client. Every later call ignores
     * its context.
     */
    public static synchronized TransferUtility getTransferUtilityInstance(Context context) {
        if (sTransferUtility == null) {
            AmazonS3Client s3 = new AmazonS3Client(new AnonymousAWSCredentials());
            s3.setEndpoint(S3_ENDPOINT);
            // Path-style access puts the bucket in the URL path instead of the host name, so a
            // custom endpoint needs no per-bucket host names.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            // Keeps the application context rather than the caller's, so the singleton holds no
            // activity.
            sTransferUtility = TransferUtility.builder().context(context.getApplicationContext()).s3Client(s3).build();
        }
        return sTransferUtility;
    }
}
