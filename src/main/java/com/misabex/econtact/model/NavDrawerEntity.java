/*
 * Holds a drawer page's normal and active icon resource ids, its name, and an isActive flag that
 * the constructor leaves false.
 */
package com.misabex.econtact.model;

public class NavDrawerEntity {
    public int pageIcon;
    public int activeIcon;
    public String pagename;
    public boolean isActive;

    public NavDrawerEntity(int pageIcon, int iconActie, String pagename) {
        this.pageIcon = pageIcon;
        this.activeIcon =iconActie;
        this.pagename = pagename;
    }
}
