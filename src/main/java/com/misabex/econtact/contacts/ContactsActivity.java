/*
 * Hosts the contacts screen, where a tab bar either swaps a fragment into the content frame or
 * opens settings. Tab clicks reach onTabClick, which hands fragments to setFragment. setFragment
 * inflates the fragment's own control layout into the toolbar, sets the toolbar title and keeps a
 * weak reference to the fragment as the back-press handler. onBackPressed asks that fragment first
 * and falls back to a quit dialog. A local logout broadcast, registered in onCreate and
 * unregistered in onDestroy, closes the activity.
 */
package com.misabex.econtact.contacts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.misabex.econtact.R;
import com.misabex.econtact.SettingsActivity;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.Sys;
import com.misabex.econtact.view.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class ContactsActivity extends AppCompatActivity implements SlidingTabLayout.TabsClickListener{
    private Toolbar fragmentToolbar;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Set only in setFragment and read in onBackPressed; it is weak so the activity does not keep
     * a replaced fragment alive.
     */
    private WeakReference<BackStackListener> currentBackStack;
    /**
     * The tab index handed to the tab layout as the initially active tab; in onTabClick, 1 is the
     * contacts tab.
     */
    private int defaultPage = 1;
    private AuthData mAuthData;
    private TextView toolbarTitle;

    /**
     * Icons are indexed by tab position, matching onTabClick: 0 is restore, 1 is contacts and 2 is
     * settings. Both arrays need the same length, since getTabsNum counts only the active array.
     */
    private int[] tabIconsActive = new int[] {R.drawable.icon_contactfiles, R.drawable.icon_mycontact, R.drawable.icon_setting };
    private int[] tabIconsInactive = new int[] {R.drawable.icon_contactfiles2, R.drawable.icon_mycontact2, R.drawable.icon_setting2 };

    /**
     * Closes this screen when settings sends the logout action through the app-local broadcast
     * manager.
     */
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ContactsActivity.this.finish();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity);

        fragmentToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(fragmentToolbar);
        toolbarTitle = (TextView) fragmentToolbar.findViewById(R.id.toolbarTitle);

        mAuthData = AccountStorage.getInstance().getAuthData();

        // Registered on the application context's manager, the same one onDestroy unregisters
        // from, so registration and removal stay paired.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLogoutReceiver, new IntentFilter(SettingsActivity.USER_LOGAOUT_ACTION));

        configureSlidingTab();
    }

    private void configureSlidingTab() {
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setOnTabsClickListener(this);
        mSlidingTabLayout.setActiveTab(defaultPage);
        mSlidingTabLayout.setCustomTabView(R.layout.contact_tab_view, R.id.tabIcon);
        mSlidingTabLayout.setTabIconiser(new SlidingTabLayout.TabIconiser() {

            @Override
            public Drawable getActivtab(int position) {
                return ContextCompat.getDrawable(ContactsActivity.this, tabIconsActive[position]);
            }

            @Override
            public Drawable getInactiveTab(int position) {
                return ContextCompat.getDrawable(ContactsActivity.this, tabIconsInactive[position]);
            }

            @Override
            public int getTabsNum() {
                return tabIconsActive.length;
            }
        });

        SlidingTabLayout.TabColorizer colorizer = new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// Every tab gets the same indicator color.
				return ContextCompat.getColor(ContactsActivity.this,  R.color.status_bar_bg);
			}

			@Override
			public int getDividerColor(int position) {
				// 0 is a fully transparent ARGB value, so dividers draw invisibly.
				return 0;
			}
		};
        mSlidingTabLayout.setCustomTabColorizer(colorizer);
    }
    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Restart the activity on any configuration change
		finish();
		// Starting the same intent after finishing builds a new instance, so every layout is
		// inflated again for the new configuration.
		startActivity(getIntent());
	}

    /**
     * Starts the app with the given package name when it is installed. Otherwise it opens that
     * app's store page, and any failure to start the viewer is logged and swallowed.
     */
    private void launchEstorage() {
        String packageName="com.misabex.estorage";
        Intent i = this.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) {
            startActivity(i);
        } else {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName+"&hl=en"));
                startActivity(intent);
            } catch (Exception e) {
                Sys.MyLog(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }
    
    /**
     * Back is first offered to the current fragment, and the quit dialog appears only if the
     * fragment did not consume it. The default back behaviour is never invoked.
     */
    @Override
    public void onBackPressed() {
    	boolean isBackStackProcessed = false;
    	if (currentBackStack.get() != null) {
    		isBackStackProcessed = currentBackStack.get().canGoBack();
    	}
    	if (!isBackStackProcessed) {
    		handleQuit();
    	}
    }
    
    /**
     * Confirming sends the user to the home screen and finishes this activity. The negative button
     * has no listener, so it only dismisses the dialog.
     */
    private void handleQuit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.you_want_quick_question)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						ContactsActivity.this.finish();
					}
				})
				.setNegativeButton(getString(R.string.quit_negative), null);
		builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLogoutReceiver);
    }

    /**
     * The fragment must implement both ControlLayoutInterface and BackStackListener, or the casts
     * throw. Any earlier controls with the fragmentControl id are removed first so they don't pile
     * up in the toolbar. The toolbar is prepared before the transaction, so the new fragment can
     * find its controls when it creates its view.
     */
    private void setFragment(Fragment fragment) {
    	ControlLayoutInterface content = (ControlLayoutInterface) fragment;
    	currentBackStack = new WeakReference<BackStackListener>((BackStackListener) fragment);
    	View oldfragmentctl = findViewById(R.id.fragmentControl);
    	if (oldfragmentctl != null) {
    		getFragmentToolbar().removeView(oldfragmentctl);
    	}
    	
    	LayoutInflater inflater = getLayoutInflater();
    	inflater.inflate(content.controlLayout(), getFragmentToolbar());
    	getToolbarTitle().setText(content.controlTitle());
    	getToolbarTitle().setVisibility(View.VISIBLE);
    	getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, null).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


	/**
	 * Positions 0 and 1 replace the content fragment. Position 2 opens settings as a separate
	 * screen and leaves the current fragment in place.
	 */
	@Override
	public void onTabClick(int position) {
		switch (position) {
        case 0:
            setFragment(new ContactsRestoreFragment());
			break;
        case 1:
            setFragment(new ContactsFragment());
            break;
        case 2:
            startActivity(new Intent(ContactsActivity.this, SettingsActivity.class));
			break;

        default:
            break;
        }
	}

    /**
     * Fragments use these getters to reach the toolbar, its controls and its title.
     */
    public Toolbar getFragmentToolbar() {
        return fragmentToolbar;
    }

	public TextView getToolbarTitle() {
		return toolbarTitle;
	}
}
