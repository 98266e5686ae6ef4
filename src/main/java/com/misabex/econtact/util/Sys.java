/*
 * Holds app-wide constants such as service links, contact addresses and another app's package
 * name, plus a switchable debug logger.
 */
package com.misabex.econtact.util;

import android.util.Log;

public class Sys
{
    public static boolean Debug = false;

    public final static String signup_free_trial = "http://secure.cloudhost.example/cgi-bin/vo/signup.tm.vo";

    public final static String estorage_store = "https://play.google.com/store/apps/details?id=com.misabex.estorage&hl=en";

    public final static String forgot_password = "http://www.vendor.example/forget_password.html";

    public final static String support_email = "info@vendor.example";

    public final static String demoExample = "friend@example.com";

    public final static String dev_email = "dev@studio.example";

    private static final String myLog = "my_log";

    public static boolean showLog = true;

    public final static String estorage_apk = "com.misabex.estorage";

    /**
     * AuthHelper uses this as its encryption salt, so changing it alters every hash that userHash
     * produces.
     */
    public static final String uuid = "YOUR_SALT_UUID";


    /**
     * Writes a debug-level entry under the my_log tag, but only while showLog is true.
     */
    public static void MyLog(String Message)
    {
        if (showLog) Log.d(myLog, Message);
    }
}
