/*
 * Classifies file names by extension as video, image, office document or PDF. The video and image
 * sets fill lazily on first use. Every check lowercases the name, so matching ignores case, and a
 * null name throws NullPointerException.
 */
package com.misabex.econtact.util;

import java.util.HashSet;
import java.util.Set;

public class MimeHelper {
    private static Set<String> videoFormats = new HashSet<String>();

    private static Set<String> imageFormats = new HashSet<String>();

    public static boolean isVideo(String filename) {
        filename = filename.toLowerCase();

        // Example: Movie.MP4 becomes .mp4 and matches, while a name with no dot yields an empty
        // extension that never matches.
        String extension = getFileExtension(filename);

        if (videoFormats.isEmpty()) initVideoFormats();
        if (videoFormats.contains(extension)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDoc(String filename) {
        filename = filename.toLowerCase();

        String extension = getFileExtension(filename);

        if (extension.isEmpty()) {
            return false;
        }

        if (extension.equals(".ppt") || extension.equals(".pptx") || extension.equals(".xls") || extension.equals(".xlsx")
                || extension.equals(".doc") || extension.equals(".docx")) {
            return true;
        }

        return false;
    }

    public static boolean isPdf(String filename) {
        filename = filename.toLowerCase();

        // Unlike the other checks, this one tests the suffix directly, so report.PDF matches after
        // lowercasing.
        return filename.endsWith(".pdf");
    }

    public static boolean isImage(String filename) {
        if (imageFormats.isEmpty()) initImageFormats();

        String extension = getFileExtension(filename.toLowerCase());

        if (imageFormats.contains(extension)) return true;

        return false;
    }

    private static void initVideoFormats() {
        videoFormats.add(".mp4");
        videoFormats.add(".wmv");
        videoFormats.add(".mpg");
        videoFormats.add(".avi");
        videoFormats.add(".mpeg");
        videoFormats.add(".mov");
    }

    private static void initImageFormats() {
        imageFormats.add(".gif");
        imageFormats.add(".jpg");
        imageFormats.add(".jpeg");
        imageFormats.add(".png");
    }

    public static boolean isMediaFile(String filename) {
        return (isImage(filename) || isVideo(filename));
    }

    /**
     * Takes everything from the last dot, dot included, so archive.tar.gz gives .gz. With no dot,
     * lastIndexOf returns -1, substring throws and the catch returns an empty string.
     */
    private static String getFileExtension(String filename) {
        String extension = "";

        try {
            filename = filename.toLowerCase();
            extension = filename.substring(filename.lastIndexOf("."));
        } catch (Exception e) {
            return "";
        }

        return extension;
    }
}
