/*
 * Declares an empty class with no fields or methods.
 */
package com.misabex.econtact;

public class RestartableUploadFileRequest {
}
