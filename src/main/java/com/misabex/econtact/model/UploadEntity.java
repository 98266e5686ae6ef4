/*
 * Tracks an upload's outcome: the uploaded and error flags start false and size starts at zero.
 */
package com.misabex.econtact.model;

public class UploadEntity {
    public boolean uploaded=false;
    public boolean hasError=false;
    public String errorString;
    public Long size=0l;

}
