/*
 * Static helpers for the app's screens. They raise modal message dialogs from any thread, check
 * connectivity in a way that depends on the Android version and check contact and storage
 * permissions. They also give access to shared preferences, look up the app version and size a
 * ListView to fit all its rows. The dialog helpers post to the main thread when called elsewhere
 * and keep the last dialog in a shared static field. setSharedPreferences must run before
 * getEditor returns a usable editor.
 */
package com.misabex.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.misabex.econtact.util.Sys;

public class Utility
{
    /**
     * The same four permissions that canReadWriteContacts checks one by one.
     */
    public static String[] contactPermissions = new String[]
    {
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Both stay null until setSharedPreferences has been called.
     */
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    /**
     * Holds whichever message dialog was created most recently by either helper.
     */
    static AlertDialog dialog;

	/**
	 * Shows a non-cancelable dialog with a Close button. On the main thread it appears at once;
	 * from any other thread, building and showing are posted to the main looper of context, so
	 * background callbacks can call it too.
	 */
	public static void showMessage(final Context context, final String title, final String message)
    {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setNegativeButton("Close", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
                        dialog.cancel();
					}
				});

        // Comparing loopers tells the UI thread apart from worker threads, including workers that
        // have a Looper of their own.
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            dialog = builder.create();
            dialog.show();
        }
        else
        {
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }
	}
	
	/**
	 * Behaves exactly like showMessage, and both write the same dialog field.
	 */
	public static void showMessageContext(final Context context, final String title, final String message)
    {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setNegativeButton("Close", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
                        dialog.cancel();
					}
				});

        if(Looper.myLooper() == Looper.getMainLooper())
        {
            dialog = builder.create();
            dialog.show();
        }
        else
        {
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }
	}
	
    public static void showErrorDialog()
    {
    }
    
    
    
    /**
     * Returns false when there is no active network and true when the active network is connected.
     * Otherwise it scans all networks and returns true at the first connected Wi-Fi or mobile one.
     * A null entry met during that scan ends it with false.
     */
    @TargetApi(21)
    public static boolean hasInternetV21(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork == null)
        {
            return false;
        }
        else if (activeNetwork.isConnected())
        {
            return true;
        }
        else
        {
            Network[] allNetworks = conMgr.getAllNetworks();

            for (Network net : allNetworks)
            {
                if (net == null)
                {
                    return false;
                }
                else
                {
                    NetworkInfo netInf = conMgr.getNetworkInfo(net);

                    if (netInf != null)
                    {
                        int netType = netInf.getType();

                        if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE)
                        {
                            if (netInf.isConnected())
                            {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

    }

    /*
       * Method that controls if device is connected (using wi-fi or mobile network) to internet.
       * pre:    -
       * post: true: device is connected; else not.
       */
    public static boolean hasInternet(Context context)
    {
        // From Lollipop on, the per-network API is used; older releases scan getAllNetworkInfo
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return hasInternetV21(context);
        }
        else
        {
            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();

                if (networkInfos == null)
                {
                    return false;
                }
                else
                {
                    // Only Wi-Fi and mobile count; connected networks of other types are ignored.
                    for (NetworkInfo info : networkInfos)
                    {
                        if (info != null)
                        {
                            int networkType = info.getType();

                            if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_MOBILE)
                            {
                                if (info.isConnected())
                                {
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            } catch (Exception e)
            {
                // Any exception is logged and treated as having no connection.
                Log.v("connectivity", e.toString());
            }

            return false;
        }
    }

    /**
     * Rounds to the nearest pixel: 10 units at density 1.5 gives (int)(15 + 0.5) = 15, and 10 at
     * density 2.75 gives (int)(27.5 + 0.5) = 28.
     */
    public static int convertUnitToDp(Context context, int unit)
    {
        return (int) (unit * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens the private estorage preferences through the application context and caches a single
     * editor for every later getEditor call.
     */
    public static void setSharedPreferences(Context context)
    {
        preferences = context.getApplicationContext()
                .getSharedPreferences("estorage", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SharedPreferences.Editor getEditor()
    {
        return editor;
    }

    /**
     * Opens the same estorage file without touching the cached fields.
     */
    public static SharedPreferences getSharedPreferences(Activity activity)
    {
        return activity.getApplicationContext()
                .getSharedPreferences("estorage", Context.MODE_PRIVATE);
    }
    
    
    /**
     * Shows the message centered in a custom view. Unlike showMessage it does no thread check, so
     * it has to be called on the main thread.
     */
    public static void SDCardMsg(Context con_text, String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(con_text);		  
		TextView dialog_title = new TextView(con_text);
		dialog_title.setText(message);
		dialog_title.setGravity(Gravity.CENTER);
		builder.setView(dialog_title);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		{

              public void onClick(DialogInterface dialog, int which) 
              {
              }

        });
        builder.show();
    }

    /**
     * An instance method, so it needs a Utility object. It checks Wi-Fi, then mobile, then the
     * active network, and returns true at the first one that is connected.
     */
    public boolean hasConnection(Activity activity)
    {
	    ConnectivityManager cm = (ConnectivityManager)activity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        return true;
	    }
	    
	    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        return true;
	    }
	    
	    netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        return true;
	    }
	    
	    return false;
	}
    
    
    public static String getAppVersion(final Context context)
    {
        // Stays "0.0" when the package lookup fails.
        String appVersion = "0.0";

        PackageInfo packageInfo = null;

        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception e)
        {
            Sys.MyLog(e.getLocalizedMessage());
        }

        if (packageInfo != null)
        {
            appVersion = packageInfo.versionName;
        }

        return appVersion;
    }
    

    /**
     * Measures every adapter row at the list's width and sets the list's height to the total, so
     * the list shows all rows without scrolling itself.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        // Each row is given 60 extra pixels on top of its measured height.
        int extra = 60;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // Passing null as the recycled view makes the adapter build a fresh row on each call.
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight() + extra;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 40 px each with a 2 px divider give 3 * (40 + 60) + 2 * 2 = 304
        // px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static boolean canReadWriteContacts(Context context)
    {
        int readContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int writeContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        int writeStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        // True only when all four permissions are granted; any single missing grant gives false.
        return readContactPermission == PackageManager.PERMISSION_GRANTED
                && writeContactPermission == PackageManager.PERMISSION_GRANTED
                && writeStoragePermission == PackageManager.PERMISSION_GRANTED
                && readStoragePermission == PackageManager.PERMISSION_GRANTED;
    }
}
