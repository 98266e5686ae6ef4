/*
 * Describes one file copy job that can travel between Android components through a Parcel. The
 * four-argument constructor builds the source path by joining folder and file name, and
 * writeToParcel and the private Parcel constructor keep the same field order.
 */
package com.misabex.econtact.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MCopyFile implements Parcelable {
    public int id;
    public String sourcePath;
    public String targetPath;
    public String filename;

    public MCopyFile(int id, String sourceFolder, String content, String targetFolder) {
        this.id = id;
        // Joins with a single slash, e.g. folder "/docs" and content "a.txt" give "/docs/a.txt"; a
        // folder already ending in a slash gives a double slash.
        this.sourcePath = sourceFolder+"/"+content;
        this.targetPath = targetFolder;
        filename=content;
    }

    public MCopyFile() {
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sourcePath);
        dest.writeString(targetPath);
        dest.writeString(filename);
    }
    private MCopyFile(Parcel parcel){
        id=parcel.readInt();
        sourcePath=parcel.readString();
        targetPath=parcel.readString();
        filename=parcel.readString();
    }
    public static final Creator<MCopyFile> CREATOR = new Creator<MCopyFile>() {
        public MCopyFile createFromParcel(Parcel in) {
            return new MCopyFile(in);
        }

        public MCopyFile[] newArray(int size) {
            return new MCopyFile[size];
        }
    };
}
