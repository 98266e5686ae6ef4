/*
 * Describes one file transfer entry, tracking its local path, progress percentage and upload
 * destination, and can be passed between Android components through a Parcel. writeToParcel writes
 * seven fields in a fixed order that the private Parcel constructor reads back in the same order.
 */
package com.misabex.econtact.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MFile implements Parcelable {
    

    /**
     * File type, path and name start as empty strings on a new instance, so their getters return
     * "" rather than null until set.
     */
    public String fileType = "";
    public String filePath = "";
    public int progress;
    public int id;
    public String uploadPath;
    public String localFolder;
    public String fileName="";
    /**
     * targetPath is not written to the Parcel, so it is null on any copy rebuilt through CREATOR.
     */
    public String targetPath;

    public MFile() {
    }

    public MFile(int id, String content, String targetFolder) {
        this.id = id;
        this.filePath=content;
        this.uploadPath =targetFolder;
    }

    public int getId() {
        return id;
    }

    public String getUploadPath() {


        return uploadPath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        // Renders e.g. "/sdcard/a.jpg 40 %" for that path with progress 40.
        return filePath +" "+progress+" %";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(filePath);
        dest.writeInt(progress);
        dest.writeString(fileType);
        dest.writeString(uploadPath);
        dest.writeString(localFolder);
        dest.writeString(fileName);
    }
    private MFile(Parcel parcel){
        id=parcel.readInt();
        filePath=parcel.readString();
        progress=parcel.readInt();
        fileType=parcel.readString();
        uploadPath=parcel.readString();
        localFolder=parcel.readString();
        fileName=parcel.readString();
    }
    public static final Parcelable.Creator<MFile> CREATOR = new Parcelable.Creator<MFile>() {
        public MFile createFromParcel(Parcel in) {
            return new MFile(in);
        }

        public MFile[] newArray(int size) {
            return new MFile[size];
        }
    };
}
