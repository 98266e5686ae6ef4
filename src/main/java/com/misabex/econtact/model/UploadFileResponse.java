/*
 * Holds an upload reply: status, error message, a renamed-to name, current size and HTTP status
 * text.
 */
package com.misabex.econtact.model;

public class UploadFileResponse {
    public boolean status;
    public String errmsg;
    public String autorenamed_to;
    public long current_size;
    public String http_status;
}
