/*
 * Bundles a path, a name and an integer position into one object through its constructor.
 */
package com.misabex.econtact.model;

public class RestoreContactEntity {
    public String path;
    public String name;
    public int pos;

    public RestoreContactEntity(String path, String name, int pos) {
        this.path = path;
        this.name = name;
        this.pos = pos;
    }
}
