/*
 * Declares an empty model class with no fields or behaviour of its own.
 */
package com.misabex.econtact.model;

public class DirectoryListResponse{
}
