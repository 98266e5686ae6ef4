/*
 * Encrypts a device identifier into a reversible string, decrypts it back, and redirects an
 * activity whose session expired to the login screen. Both directions use the setup from
 * getEncryptionInstance, so a string from userHash decodes with hashToString only while that setup
 * is unchanged. Encryption errors are logged through Sys.MyLog instead of being thrown.
 */
package com.misabex.econtact.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.misabex.econtact.LoginActivity;

import se.simbio.encryption.Encryption;

/**
 * Util class for providing functionality associated with the
 * authentication process.
 */
public class AuthHelper
{
    private static final String PREF_AUTH_DATA = AuthHelper.class.getName() +"pref_auth_data";

    /**
     * Return hash string of current device.
     */
    public static String userHash(String uuid)
    {
        Encryption encryption = getEncryptionInstance();

        // Stays empty if encryption throws, and hashToString likewise returns an empty string when
        // decryption fails.
        String userHash = "";

        try
        {
            userHash = encryption.encrypt(uuid);
        } catch (Exception e)
        {
            Sys.MyLog(e.getLocalizedMessage());
        }

        return userHash;
    }

    /**
     * Return string device uid based on passed hash.
     */
    public static String hashToString(String userHash)
    {
        Encryption encryption = getEncryptionInstance();

        String uuid = "";

        try
        {
            uuid = encryption.decrypt(userHash);
        } catch (Exception e)
        {
            Sys.MyLog(e.getLocalizedMessage());
        }

        return uuid;
    }

    /**
     * Get common instance to perform operations associated with encryption
     */
    private static Encryption getEncryptionInstance()
    {

        byte[] iv = new byte[16];
        String password = "YOUR_PASSWORD";
        // Every hash depends on the Sys.uuid salt as well as on the password.
        String salt = Sys.uuid;

        return Encryption.getDefault(password, salt, iv);
    }

    public static void forwardExpiredToLogin(final Activity currentActivity)
    {
        // Posting to the main looper lets background threads trigger the redirect, which then runs
        // later on the UI thread.
        Handler mainHandler = new Handler(currentActivity.getMainLooper());

        Runnable myRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Intent loginIntent = new Intent(currentActivity, LoginActivity.class);
                loginIntent.putExtra("expired", true);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Required because the intent is started from the Application context, which needs
                // a new task to launch an activity.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                currentActivity.getApplication().startActivity(loginIntent);
                currentActivity.finish();
            }
        };
        mainHandler.post(myRunnable);

    }

}
