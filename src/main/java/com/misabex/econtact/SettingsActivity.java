/*
 * Shows the settings screen with the account name, the app version and five tappable rows:
 * language, sign-out, sharing the app, FAQ and support. onCreate loads the stored auth data, the
 * picked language position and three string arrays. It then calls initViews, which tags each row
 * with a ViewActions constant so that one shared listener can dispatch by tag. Picking a new
 * language restarts this activity with marker extras. Sign-out sends a local broadcast and opens
 * the login screen. The toolbar's up button and the back key both jump to the contacts screen.
 */
package com.misabex.econtact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.helper.Utility;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Action of the local broadcast sent on sign-out, made unique by prefixing this class's name;
     * receivers must register for exactly this string.
     */
    public static String USER_LOGAOUT_ACTION = SettingsActivity.class.getName() + ".USER_LOGAOUT_ACTION";

    /**
     * Extra keys put on the relaunch intent when the language changes; onCreate only checks that
     * SETTINGS_LANGUAGE_CHANGED is present and never reads its value.
     */
    public static final String SETTINGS_RETURN_PAGE     = "SETTINGS_RETURN_PAGE";
    public static final String SETTINGS_LANGUAGE_CHANGED = "SETTINGS_LANGUAGE_CHANGED";

    /* VIEWS */
    private Toolbar     settingsToolbar;
    private TextView    appVersion;
    private View        languageAction;
    private View        logoutAction;
    private View        faqAction;
    private View        tellFriendAction;
    private View        supportAction;

    /**
     * Index into language_list, languagesPrefix and faqUrls, so those three resource arrays must
     * list languages in the same order and have equal length.
     */
    private int currentLanguage;

    private String[] language_list;
    private String[] languagesPrefix;
    private String[] faqUrls;

    private AuthData mAuthData;

    private boolean languageChanged = false;
    private int returnPage = 0;

    /**
     * Integer tags stored on each clickable row; actionClickListener switches on them, so every
     * value must be distinct.
     */
    private interface ViewActions {

        int languageAction = 0;
        int logoutAction   = 1;
        int tellFriendAction = 2;
        int faqAction = 3;
        int supportAction  = 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        Intent intent = getIntent();
        // Set when this activity was relaunched by switchLanguage.
        if(intent.hasExtra(SETTINGS_LANGUAGE_CHANGED)) {
            languageChanged = true;
        }

        /* Initialize toolbar */
        settingsToolbar = (Toolbar) findViewById(R.id.toolbar);
        settingsToolbar.setTitleTextColor(ActivityCompat.getColor(this, R.color.status_bar_bg));
        settingsToolbar.setNavigationIcon(R.drawable.icon_back);
        settingsToolbar.setTitle(R.string.settings_title);
        setSupportActionBar(settingsToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Auth data is read once here; initViews later uses its fullname for the account label.
        mAuthData = AccountStorage.getInstance().getAuthData();
        currentLanguage = LanguageManager.getPickedLangPos(this);

        language_list = getResources().getStringArray(R.array.languages_list);
        languagesPrefix = getResources().getStringArray(R.array.languages_prefix);
        faqUrls = getResources().getStringArray(R.array.localizedFaqLinks);

        initViews();
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row must carry an Integer tag, set in initViews, for this cast; a tag outside
            // ViewActions matches no case and the tap is ignored.
            switch ((Integer)v.getTag()) {
                case ViewActions.languageAction:
                    switchLanguage();
                    break;
                case ViewActions.logoutAction:
                    logoutUser();
                    break;
                case ViewActions.faqAction:
                    openFaq();
                    break;
                case ViewActions.tellFriendAction:
                    tellFriend();
                    break;
                case ViewActions.supportAction:
                    contactSupport();
                    break;
            }
        }
    };

    private void initViews(){

        TextView username = (TextView)findViewById(R.id.accountUsername);
        username.setText(mAuthData.fullname);

        appVersion = (TextView) findViewById(R.id.appVersion);
        appVersion.setText(Utility.getAppVersion(this));

        languageAction = findViewById(R.id.accountLanguageAction);
        TextView languageLabel = (TextView) languageAction.findViewById(R.id.currentLanguage);
        // The row shows the display name of the picked language, selected by currentLanguage.
        languageLabel.setText(language_list[currentLanguage]);

        logoutAction = findViewById(R.id.accountLogoutAction);
        tellFriendAction = findViewById(R.id.tellFriendAction);
        faqAction = findViewById(R.id.faqAction);
        supportAction = findViewById(R.id.supportAction);

        languageAction.setTag(ViewActions.languageAction);
        logoutAction.setTag(ViewActions.logoutAction);
        tellFriendAction.setTag(ViewActions.tellFriendAction);
        faqAction.setTag(ViewActions.faqAction);
        supportAction.setTag(ViewActions.supportAction);

        languageAction.setOnClickListener(actionClickListener);
        logoutAction.setOnClickListener(actionClickListener);
        tellFriendAction.setOnClickListener(actionClickListener);
        faqAction.setOnClickListener(actionClickListener);
        supportAction.setOnClickListener(actionClickListener);
    }

    /**
     * Offers the languages as a single-choice list with the current one preselected.
     */
    private void switchLanguage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_language).setSingleChoiceItems(language_list,
                currentLanguage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the language already in use changes nothing and leaves the
                        // dialog open.
                        if (currentLanguage == which) return;

                        dialog.dismiss();

                        // The chosen language is saved through its prefix, which sits at the same
                        // index as its display name.
                        LanguageManager.changeCurrentLanguage(languagesPrefix[which], SettingsActivity.this);

                        // Reuses this activity's own launch intent so the screen is rebuilt in the
                        // new language; finish then removes the old instance.
                        Intent intent = getIntent();
                        intent.putExtra(SETTINGS_LANGUAGE_CHANGED, true);
                        intent.putExtra(SETTINGS_RETURN_PAGE, returnPage);

                        SettingsActivity.this.startActivity(intent);
                        SettingsActivity.this.finish();

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the picked position so the dialog preselection and the FAQ link follow the
        // current language.
        currentLanguage = LanguageManager.getPickedLangPos(this);
    }


    private void logoutUser(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.signout_question);
        alertDialogBuilder.setPositiveButton(R.string.signout_answer_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Sign-out runs only after the user confirms; the negative button has no listener
                // and just closes the dialog.
                AccountManager.getInstance().signOutUser();
                sendLogoutBroadcast();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.signout_answer_negative, null);
        alertDialogBuilder.show();
    }

    private void sendLogoutBroadcast() {

        // The broadcast goes first so in-app receivers of USER_LOGAOUT_ACTION can react before the
        // login screen takes over.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(USER_LOGAOUT_ACTION));

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP with NEW_TASK clears activities above an existing LoginActivity in its task;
        // finish drops the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void tellFriend(){

        String subject = getString(R.string.tell_friend_subject);
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        // A plain-text share lets the user pick any app from the chooser that can send text.
        intentBuilder.setType("text/plain");
        intentBuilder.setSubject(subject);
        intentBuilder.setText(getString(R.string.tell_friend_email_body));
        intentBuilder.setChooserTitle(getString(R.string.compose_title));
        intentBuilder.startChooser();
    }

    private void openFaq(){

        Intent intent = new Intent(this, FAQWebview.class);
        // The FAQ page follows the language: with currentLanguage at 1, faqUrls[1] is sent under
        // the "FaqUrl" extra.
        intent.putExtra("FaqUrl", faqUrls[currentLanguage]);
        startActivity(intent);
    }

    private void contactSupport() {

        // The subject string is filled with the app version and the Android release, so support
        // can see both.
        String subject = getString(R.string.request_support_subject,
                Utility.getAppVersion(this),
                Build.VERSION.RELEASE);

        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        // The message/rfc822 type narrows the chooser to email apps, addressed to the fixed
        // support mailbox.
        intentBuilder.setType("message/rfc822");
        intentBuilder.addEmailTo("support@company.example");
        intentBuilder.setSubject(subject);
        intentBuilder.setChooserTitle(R.string.request_support_send);

        intentBuilder.startChooser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow leads to the contacts screen as well; the superclass is still called and
        // its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackstack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Always opens ContactsActivity instead of popping the back stack, clearing activities above
     * an existing instance of it.
     */
    private void handleBackstack() {

        Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        handleBackstack();
    }
}
