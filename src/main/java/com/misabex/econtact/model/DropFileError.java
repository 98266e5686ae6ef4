/*
 * Carries an error code, an error message and a status flag as public fields.
 */
package com.misabex.econtact.model;

public class DropFileError {
    public String errcode;
    public String errmsg;
    public boolean status;
}
