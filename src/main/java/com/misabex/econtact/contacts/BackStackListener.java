/*
 * Declares canGoBack, a single boolean query for implementers.
 */
package com.misabex.econtact.contacts;

public interface BackStackListener {
    public boolean canGoBack();
}
