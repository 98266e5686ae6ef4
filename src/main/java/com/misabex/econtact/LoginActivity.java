/*
 * Collects a login name, password and service choice, authenticates through AccountManager and
 * opens the contacts screen on success. The service spinner maps its position to a prefix from
 * service_prefixes and stores it in selectedService. onClick validates the fields and connectivity
 * before tryToLogin shows a blocking progress dialog. The asynchronous callback dismisses the
 * dialog and reports a connection error, a server message or success; back and the toolbar's up
 * arrow both return to the main page.
 */
package com.misabex.econtact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.main.MainPageActivity;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.model.AuthModel;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.Sys;
import com.misabex.helper.Utility;

/**
 * Gives a function to log in
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Trimmed field values captured on each login click and read by tryToLogin.
     */
    String loginName, password;
    private static final String DEB_TAG = "DebuggerText";
    Button confirmLoginButton, signupButton;
    EditText loginNameEdit, passwordEdit;
    TextView forgotPasswordText;
    private Spinner serverSpinner;
    /**
     * Prefix of the selected service; stays null until the spinner reports a selection, and
     * onClick refuses to log in while it is null.
     */
    String selectedService = null;
    private AuthData authData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // May be null; used only to prefill the login name with the stored fullname.
        authData = AccountStorage.getInstance().getAuthData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ActivityCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ActivityCompat.getColor(this, R.color.status_bar_bg));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(R.string.toolbar_title);

        Drawable upArrow = ActivityCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        initialize();
    }

    private void initialize() {
        confirmLoginButton = (Button) findViewById(R.id.btnConfirmLogin);
        signupButton = (Button) findViewById(R.id.btnSignupFreeTrial);
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswordText);

        loginNameEdit = (EditText) findViewById(R.id.etLoginName);
        if ((authData != null) && (authData.fullname != null))
            loginNameEdit.setText(authData.fullname);
        passwordEdit = (EditText) findViewById(R.id.etPassword);

        serverSpinner = (Spinner) findViewById(R.id.serverSpinner);

        confirmLoginButton.setOnClickListener(this);
        signupButton.setOnClickListener(signupClickListener);
        forgotPasswordText.setOnClickListener(forgotPasswordClickListener);

        // service_arrays supplies display names and service_prefixes the matching codes; both
        // arrays are indexed by the same spinner position.
        final String[] serviceName = getResources().getStringArray(R.array.service_arrays);
        final String[] prefixes = getResources().getStringArray(R.array.service_prefixes);
        Sys.MyLog("Services Aliases " + prefixes);
        Sys.MyLog("Services  Arrays" + serviceName);
        final LoginSpinnerAdapter adapter = new LoginSpinnerAdapter(this, serviceName, 0);
        serverSpinner.setAdapter(adapter);

        // The spinner reports this initial selection through onItemSelected once it is laid out,
        // which fills selectedService with prefixes[0].
        serverSpinner.setSelection(0);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Stores the prefix for the picked row, tells the adapter which row to highlight
                // and reselects that row.
                selectedService = position > 0 ? prefixes[position] : prefixes[0];
                adapter.setChosenService(position);
                serverSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Keeps the adapter's last highlighted service, which starts at 0, when the
                // selection is cleared.
                selectedService = prefixes[adapter.getChosenService()];
            }

        });
    }

    /**
     * Sign up activity
     */
    View.OnClickListener signupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Opening the external page is wrapped so a missing browser
            // (ActivityNotFoundException) is logged instead of crashing the screen.
            try {

                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://signup.accounts.example/cgi-bin/vo/signup.tm.vo"));
                startActivity(viewIntent);
            } catch (Exception e) {
                Sys.MyLog(e.getLocalizedMessage());
            }

        }
    };

    View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {

                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.accounts.example/forget_password.html"));
                startActivity(viewIntent);
            } catch (Exception e) {
                Sys.MyLog(e.getLocalizedMessage());
            }

        }
    };

    @Override
    public void onClick(View arg0) {

        // Both values are trimmed before the emptiness checks, so whitespace-only input counts as
        // empty and leading or trailing spaces are never sent.
        loginName = loginNameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        String usernameMessage = getApplicationContext().getResources().getString(R.string.errmsg_username);
        String passwordMessage = getApplicationContext().getResources().getString(R.string.errmsg_password);

        if (loginName.trim().equals("")) {

            Toast.makeText(getApplicationContext(), usernameMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (password.trim().equals("")) {

            Toast.makeText(getApplicationContext(), passwordMessage, Toast.LENGTH_LONG).show();

            return;
        }

        // Checks run in order name, password, service, connectivity; the first that fails shows
        // its message and stops the login.
        if (selectedService == null) {
            Toast.makeText(this, R.string.select_service, Toast.LENGTH_SHORT).show();
        } else {
            if (Utility.hasInternet(this)) {
                // Exceptions raised while starting the request are printed and swallowed, leaving
                // the user on this screen.
                try {
                    tryToLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                Utility.showMessage(this, getString(R.string.connection_error_title), getString(R.string.connection_error_mess));
            }
        }
    }

    private void tryToLogin() {
        // Non-cancelable so the user cannot submit again while the request is in flight; the
        // callback dismisses it on every outcome.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loggin_message));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // AuthModel takes the name, service prefix and password in that order.
        AuthModel authModel = new AuthModel(loginName, selectedService, password);

        AccountManager.getInstance().authenticateUser(authModel,
                new FutureResponse<AuthData>() {
                    @Override
                    public void onComplete(String message, Exception error,
                                           AuthData data) {
                        progressDialog.dismiss();
                        // A transport error takes priority over a server message; only when both
                        // are null is the login treated as successful.
                        if (error != null) {
                            Utility.showMessage(LoginActivity.this, getString(R.string.connection_error_title),
                                    getString(R.string.connection_error_mess));
                            return;
                        }
                        if (message != null) {
                            Utility.showMessage(LoginActivity.this, "Error!", message);
                            return;
                        }
                        onLoginSuccess();
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP returns to an existing MainPageActivity in the task instead of
                // stacking a new one, and finish removes this screen.
                Intent intent = new Intent(this, MainPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onLoginSuccess() {

        // finish is called before startActivity, but the start still happens because finish only
        // schedules the end of this activity.
        Intent intent = new Intent(getBaseContext(), ContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the up arrow, going to the main page rather than the previous
        // activity.
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


}
