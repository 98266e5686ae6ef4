/*
 * Serialises a FragmentStorageEntity to JSON with Gson and stores it in private shared preferences
 * under the key fragmentData.
 */
package com.misabex.econtact.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.misabex.econtact.model.FragmentStorageEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class FragmentStorage
{
    private static Gson gson = new GsonBuilder().create();

    private static final String PREF_FRAGMENT_STORAGE = AuthHelper.class.getName() + "pref_FrafmentStorage";

    public static void saveCurrentPages(FragmentStorageEntity fragmentStorageEntity, Context context)
    {
        String json = gson.toJson(fragmentStorageEntity);

        // apply saves in the background without blocking the caller, and each save overwrites the
        // previously stored JSON.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_FRAGMENT_STORAGE, Context.MODE_PRIVATE);

        sharedPreferences.edit()
                .putString("fragmentData", json)
                .apply();
    }
}
