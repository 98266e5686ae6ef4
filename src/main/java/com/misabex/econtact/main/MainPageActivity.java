package com.misabex.econtact.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.misabex.econtact.LoginActivity;
import com.misabex.econtact.R;
import com.misabex.econtact.contacts.ContactsActivity;
import com.misabex.econtact.service.AccountStorage;

/**
 * Launcher: a signed-in user goes straight to the contacts screen, anyone else sees the main page
 * with its way to log in.
 */
public class MainPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads AccountStorage's in-memory copy, so AccountStorage.init must have run before this
        // activity starts.
        if (AccountStorage.getInstance().getAuthData() != null) {
            startActivity(new Intent(this, ContactsActivity.class));
            // finish keeps this page off the back stack, so Back from contacts does not return
            // here; return skips inflating the layout.
            finish();
            return;
        }
        setContentView(R.layout.activity_main_page);
        findViewById(R.id.btnMainLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainPageActivity.this, LoginActivity.class));
            }
        });
    }
}
