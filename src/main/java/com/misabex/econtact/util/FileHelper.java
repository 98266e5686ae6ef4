/*
 * Builds local and upload paths for media files and describes files as MFile upload models,
 * choosing the Photo folder, the Video folder or the folder root from MimeHelper's extension
 * checks. It also names and copies vCard files into the vcf_storage folder that LocalStorageHelper
 * manages, and returns null rather than throwing when that fails.
 */
package com.misabex.econtact.util;

import android.support.annotation.NonNull;

import com.misabex.econtact.model.MFile;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileHelper {

    public static String getVideoPath(String mediaFileUid, String localFolder) {
        return "/" + localFolder + "/" + "Video" + "/" + mediaFileUid;
    }

    public static String getImagePath(String mediaFileUid, String localFolder) {
        return "/" + localFolder + "/" + "Photo" + "/" + mediaFileUid;
    }

    public static String getFilePath(String fileUid, String localFolder) {
        return "/" + localFolder + "/" + fileUid;
    }

    public static String prerarePhoto(String filerUid, String localFolder) {
        return "/" + localFolder + "/" + "Photo" + "/" + filerUid + ".jpg";
    }

    public static String prepareVideo(String filerUid, String localFolder) {
        return "/" + localFolder + "/" + "Video" + "/" + filerUid + ".mp4";
    }

    public static String preparePhotoPholder(String localFolder) {
        return "/" + localFolder + "/" + "Photo" + "/";
    }

    public static String prepareVideoPholder(String localFolder) {
        return "/" + localFolder + "/" + "Video" + "/";
    }

    /**
     * uploadPath uses the file's own name, not a generated uid, while sequence becomes the model
     * id and progress starts at 0.
     */
    public static MFile prepareFile(File file, int sequence, String localFolder) {

        MFile fileModel = new MFile();

        String fileName = file.getName();
        fileModel.uploadPath = getPath(fileName, localFolder);
        fileModel.filePath = file.getPath();
        fileModel.localFolder = localFolder;
        fileModel.progress = 0;
        fileModel.id = sequence;
        fileModel.fileName = fileName;

        if (MimeHelper.isImage(fileName)) {
            fileModel.fileType = "image";
        } else if (MimeHelper.isVideo(fileName)) {
            fileModel.fileType = "video";
        } else {
            fileModel.fileType = "file";
        }

        return fileModel;
    }

    /**
     * Example with folder docs: IMG.JPG gives /docs/Photo/IMG.JPG, clip.mov gives
     * /docs/Video/clip.mov and notes.txt gives /docs/notes.txt.
     */
    public static String getPath(String fileName, String localFolder) {
        String path = "";

        if (MimeHelper.isImage(fileName)) {
            path = getImagePath(fileName, localFolder);
        }
        else if (MimeHelper.isVideo(fileName)) {
            path = getVideoPath(fileName, localFolder);
        }
        else {
            path = getFilePath(fileName, localFolder);
        }

        return path;
    }

    /**
     * For contacts.vcf the result is contacts.vcf_ followed by a random UUID and then .vcf, so
     * repeated copies of the same file get distinct names.
     */
    public static String generateFileuid(@NonNull String originFileName) {
        String extension = "." + FilenameUtils.getExtension(originFileName);

        return FilenameUtils.getName(originFileName) + "_" + UUID.randomUUID().toString() + extension;
    }

    /**
     * Any exception during the copy, including a missing source file, is logged and reported as
     * false.
     */
    public static boolean copySmallFile(File origFile, File dstFile) {
        boolean isCopySuccessful = true;
        try {
            FileUtils.copyFile(origFile, dstFile);
        } catch (Exception e) {
            Sys.MyLog(e.getMessage());
            isCopySuccessful = false;
        }

        return isCopySuccessful;
    }

    public static File copyTmpVcfFile(@NonNull File vcfFile) {
        File tmpFile = null;

        // Returns null when the vcf_storage folder can't be created under the app directory.
        if (!LocalStorageHelper.createLocalFolder(LocalStorageHelper.VCF_STORAGE)) {
            return tmpFile;
        }

        // Concatenation turns the File from getLocalFolderPath into its path string.
        String path = LocalStorageHelper.getLocalFolderPath(LocalStorageHelper.VCF_STORAGE) + File.separator + generateFileuid(vcfFile.getName());

        tmpFile = new File(path);

        // A failed copy yields null, so callers must check the result.
        if (!copySmallFile(vcfFile, tmpFile)) {
            tmpFile = null;
        }

        return tmpFile;
    }
}
