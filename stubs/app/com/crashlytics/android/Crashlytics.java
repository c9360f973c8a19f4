// Stand-in for Crashlytics (not served here; no crash service is reached): keeps the user name.
package com.crashlytics.android;

public class Crashlytics {

    private static String sUserName;

    public static void setUserName(String name) {
        sUserName = name;
    }
}
