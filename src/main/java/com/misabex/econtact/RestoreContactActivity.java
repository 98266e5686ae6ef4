/*
 * Declares an activity that adds nothing to AppCompatActivity's own behaviour.
 */
package com.misabex.econtact;

import android.support.v7.app.AppCompatActivity;

public class RestoreContactActivity extends AppCompatActivity {


}
