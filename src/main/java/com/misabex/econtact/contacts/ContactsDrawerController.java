/*
 * Declares list view, drawer layout and string array fields, with no methods.
 */
package com.misabex.econtact.contacts;

import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

public class ContactsDrawerController {


    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private String[] mPlanetTitles;
}
