/*
 * Receives a backup upload's result: success, or failure with error text.
 */
package com.misabex.econtact;

public interface SuccessBackupContactCallback {
    public void onUploadSuccess();
    public void onUploadFailure(String errorMessage);
}
