/*
 * Records path strings keyed by an integer parent id in a SparseArray; adding under an id already
 * present replaces its earlier path.
 */
package com.misabex.econtact.model;

import android.util.SparseArray;

public class NavigationMover {

    private SparseArray<String> pathSet;
    private int navigationId;

    public NavigationMover() {
        pathSet= new SparseArray<>();
    }

    public void addToPath(String path, int parentId ){
        pathSet.put(parentId,path);
    }
}
