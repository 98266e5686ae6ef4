/*
 * Builds the list of drawer pages for a context; the constructor calls prepareEnities, which adds
 * no entries, so getPages returns the model's own empty list.
 */
package com.misabex.econtact.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerModel {
    private List<NavDrawerEntity> pages =new ArrayList<>();
    private Context mContext;

    public NavDrawerModel(Context mContext) {
        this.mContext = mContext;
        prepareEnities();
    }

    public List<NavDrawerEntity> getPages() {
        return pages;
    }

    private void prepareEnities() {
    }




}
