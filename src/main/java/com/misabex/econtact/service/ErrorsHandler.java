/*
 * Turns error text from the server into a negative code, tells whether a code ends a transfer
 * (fatal) or may be passed over (non-critical), and picks a localized message for it. parseError
 * normalizes the text and looks it up in errorsMap, isFatalError goes through getErrorType and
 * errorsTypeMap, and getLocalizedError reads a string resource id from localizedErrorsMap. Each
 * table is filled by its own accessor the first time it is found empty, so the public methods can
 * be called in any order.
 */
package com.misabex.econtact.service;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.misabex.econtact.R;

import java.util.HashMap;

/**
 * Maps server error text to negative integer codes, classifies each code as fatal or non-critical,
 * and resolves a localized message. The three lookup tables fill lazily on first use; the upload
 * and copy services' threads may be first at once, so that happens under the class lock.
 */
public class ErrorsHandler {

	/**
	 * Server texts matched by parseError: the mapped ones are compared after trimming and
	 * lowercasing, while denidedToCReateFile is searched for as a case-sensitive substring.
	 */
	interface ErrorsList {
		String disk_quota_ex = "Disk space quota exceeded.";
		String unknown_error = "Unknown error.";
		String denidedToCReateFile = "Permission denied to create new file.";
		String requestTimeout = "Request Timeout. Please try again later.";
		String sameSourceAndTarget = "Source and target are the same item.";
		String notReplaceExistingFile = "Not replacing an existing file.";
		/**
		 * Holds the same text as nameInUse, so in fillErrorsMap the later put wins and "new name
		 * already in use." parses to -9, not -5.
		 */
		String folderAlreadyExists = "New name already in use.";
		String folderContainTargetDoesnExis = "Folder to contain target item does not exist.";
		String nameInUse = "New name already in use.";
	}

	enum ErrorType {
		FATAL, NONCRITICAL
	}

	public interface NONCRITICAL {
		int NEW_NAME_IN_USE = -5;
		int SAME_SOURCE_TARGET = -7;
		int NOT_Replacing_Existing_file = -8;
		int FolderAlreadyExists = -9;
	}

	public interface FatalErrors {
		int DISK_QUOTA_EXCEEDED = -2;
		int UNKNOWN_ERROR = -3;
		int PERMISSION_DENIDED = -4;
	}

	/**
	 * Keys are trimmed lowercase texts, so " Unknown error. " and "unknown error." both give -3.
	 */
	private static HashMap<String, Integer> errorsMap = new HashMap<String, Integer>();
	private static SparseArray<ErrorType> errorsTypeMap = new SparseArray<ErrorType>();
	/**
	 * Maps a code to a string resource id; a lookup with default 0 marks a code that has no entry.
	 */
	private static SparseIntArray localizedErrorsMap = new SparseIntArray();

	private static void fillErrorsMap() {
		errorsMap.put(ErrorsList.disk_quota_ex.trim().toLowerCase(), FatalErrors.DISK_QUOTA_EXCEEDED);
		errorsMap.put(ErrorsList.unknown_error.trim().toLowerCase(), FatalErrors.UNKNOWN_ERROR);
		errorsMap.put(ErrorsList.nameInUse.trim().toLowerCase(), NONCRITICAL.NEW_NAME_IN_USE);
		errorsMap.put(ErrorsList.sameSourceAndTarget.trim().toLowerCase(), NONCRITICAL.SAME_SOURCE_TARGET);
		errorsMap.put(ErrorsList.notReplaceExistingFile.trim().toLowerCase(), NONCRITICAL.NOT_Replacing_Existing_file);

		errorsMap.put(ErrorsList.folderAlreadyExists.trim().toLowerCase(), NONCRITICAL.FolderAlreadyExists);
	}

	private static void fillErrorsTypes() {
		errorsTypeMap.put(FatalErrors.DISK_QUOTA_EXCEEDED, ErrorType.FATAL);
		errorsTypeMap.put(FatalErrors.UNKNOWN_ERROR, ErrorType.FATAL);
		errorsTypeMap.put(FatalErrors.PERMISSION_DENIDED, ErrorType.FATAL);

		errorsTypeMap.put(NONCRITICAL.NEW_NAME_IN_USE, ErrorType.NONCRITICAL);
		errorsTypeMap.put(NONCRITICAL.SAME_SOURCE_TARGET, ErrorType.NONCRITICAL);
		errorsTypeMap.put(NONCRITICAL.NOT_Replacing_Existing_file, ErrorType.NONCRITICAL);
		errorsTypeMap.put(NONCRITICAL.FolderAlreadyExists, ErrorType.NONCRITICAL);
	}

	private static void fillLocalizedErrors() {
		localizedErrorsMap.put(FatalErrors.DISK_QUOTA_EXCEEDED, R.string.disk_quota_ex);
		localizedErrorsMap.put(FatalErrors.UNKNOWN_ERROR, R.string.error_unknown);
		localizedErrorsMap.put(FatalErrors.PERMISSION_DENIDED, R.string.file_create_permission_denied);
		localizedErrorsMap.put(FatalErrors.UNKNOWN_ERROR, R.string.error_unknown);

		localizedErrorsMap.put(NONCRITICAL.SAME_SOURCE_TARGET, R.string.same_source_target);
		localizedErrorsMap.put(NONCRITICAL.NOT_Replacing_Existing_file, R.string.notReplaceExistingFile);
		localizedErrorsMap.put(NONCRITICAL.FolderAlreadyExists, R.string.folderAlreadyExists);
	}

	/**
	 * Codes with no type, such as 0 or any positive value, count as not fatal.
	 */
	public static boolean isFatalError(int errorCode) {
		ErrorType tp = getErrorType(errorCode);
		if (tp == null)
			return false;
		if (tp == ErrorType.FATAL)
			return true;
		return false;
	}

	public static synchronized ErrorType getErrorType(int errorCode) {
		if (errorsTypeMap.size() == 0)
			fillErrorsTypes();
		return errorsTypeMap.get(errorCode);
	}

	public static synchronized String getLocalizedError(Context ctx, int errorCode) {
		if (localizedErrorsMap.size() == 0)
			fillLocalizedErrors();
		String res = null;
		// A code without an entry, -5 among them, falls through to the unknown-error message
		// below.
		int resourceId = localizedErrorsMap.get(errorCode, 0);
		if (resourceId != 0)
			res = ctx.getString(resourceId);
		if (res == null)
			return ctx.getString(localizedErrorsMap.get(FatalErrors.UNKNOWN_ERROR, 0));
		else
			return res;
	}

	public static synchronized int parseError(String errorText) {
		if (errorsMap.isEmpty()) {
			fillErrorsMap();
		}
		if (errorText == null)
			return ErrorsHandler.FatalErrors.UNKNOWN_ERROR;
		// Text of the form "code<TAB>message" keeps only the message, so "500\tDisk space quota
		// exceeded." yields -2. Any other number of fields gives -3, including a trailing tab,
		// since split then leaves one field.
		if (errorText.contains("\t")) {
			String[] elements = errorText.split("\t");
			if (elements.length != 2) {
				return ErrorsHandler.FatalErrors.UNKNOWN_ERROR;
			} else {
				errorText = elements[1];
			}
		}
		Integer errorCode = ErrorsHandler.FatalErrors.UNKNOWN_ERROR;
		if (errorText != null) {
			// Checked before lowercasing, so the phrase must appear in this exact casing, anywhere
			// in the text, to give -4.
			if (errorText.contains(ErrorsList.denidedToCReateFile))
				return FatalErrors.PERMISSION_DENIDED;
			
			errorCode = errorsMap.get(errorText.trim().toLowerCase());
		}
		// Text with no mapping gets null from the map and is reported as unknown.
		if (errorCode == null)
			return ErrorsHandler.FatalErrors.UNKNOWN_ERROR;
		return errorCode;
	}

}
