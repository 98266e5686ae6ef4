/*
 * Holds the date, name, size and type of one directory entry as package-private strings.
 */
package com.misabex.econtact.model;

public class GetDirEntity {
    String date;
    String name;
    String size;
    String type;
}
