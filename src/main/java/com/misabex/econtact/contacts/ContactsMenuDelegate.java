/*
 * Callbacks a contacts screen uses to ask its host for menu, page, title, switch-button and cancel
 * actions.
 */
package com.misabex.econtact.contacts;

public interface ContactsMenuDelegate {
    public void menuarrowDidClick();
    public void setCurrentPage(int pgnum);
    public void setPageTitle(String pgtitle);
    public void disableSwitchButton(boolean allowswitch);
    public void cancelSelectContactDidClick();
}
