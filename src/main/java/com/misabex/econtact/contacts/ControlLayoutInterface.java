/*
 * Gives two int values, one for a control layout and one for its title.
 */
package com.misabex.econtact.contacts;

public interface ControlLayoutInterface{

    public int controlLayout();
    public int controlTitle();
}
