/*
 * Turns a server reply into an UploadEntity by reading only its first line as tab-separated
 * fields: a status word, then either a size or an error string.
 */
package com.misabex.econtact.service;

import com.misabex.econtact.model.UploadEntity;

public class ResponseParser {
	public static UploadEntity parseUploadResponse(String response) {
		UploadEntity entity = new UploadEntity();
		if (response == null) {
			entity.uploaded = false;
			return entity;
		}
		String[] lines = response.split("\n", 2);
		if ((lines.length > 0) && (null != lines[0])) {
			String[] splits = lines[0].split("\\t");
			Long size = Long.valueOf(-1);
			if (splits.length > 0) {
				try {
					// The second field is a size only on success; e.g. "false\tquota" fails to
					// parse, so size stays -1.
					size = Long.parseLong(splits[1]);
				} catch (NumberFormatException e) {

				} catch (ArrayIndexOutOfBoundsException e) {

				}
				if (splits[0].equals("true") && size >= 0) {
					entity.size = size;
					entity.uploaded = true;
				}
				if (splits[0].equals("false")) {
					entity.uploaded = false;
					if (splits.length > 1 && !splits[1].isEmpty()) {
						entity.errorString = splits[1];
					}
				}
			}
		}
		return entity;
	}
}
