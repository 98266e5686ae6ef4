/*
 * Pairs a string tag with a boxed page number that may be null.
 */
package com.misabex.econtact.model;

public class FragmentStorageEntity {
    public String tag;
    public Integer page;
}
