/*
 * Creates and locates the app's folders under the econtact directory in external storage, plus a
 * tmp folder inside the public Downloads directory. Each create method uses single-level mkdir and
 * reports true when the folder already exists. Parent folders therefore have to exist first, and
 * createAppDirs creates the root before its local subfolder.
 */
package com.misabex.econtact.util;

import android.os.Environment;

import java.io.File;

public class LocalStorageHelper
{
    public static String APP_DIR = File.separator+"econtact";

    public static String VCF_STORAGE = "vcf_storage";

    public static boolean createRootDir()
    {
        boolean create = true;

        File rootDir = new File(Environment.getExternalStorageDirectory()+APP_DIR);

        if (!rootDir.exists())
        {
            // Returns false if external storage is unavailable or not writable, and exists() also
            // counts a plain file with this name.
            create = rootDir.mkdir();
        }

        return create;
    }

    public static boolean createLocalDir()
    {
        boolean create = true;

        File localDir = new File(Environment.getExternalStorageDirectory()+APP_DIR+File.separator+"local");

        if (!localDir.exists())
        {
            create = localDir.mkdir();
        }

        return create;
    }

    /**
     * Example: VCF_STORAGE gives external storage/econtact/vcf_storage, which fails unless
     * createRootDir has already made econtact.
     */
    public static boolean createLocalFolder(String folderName)
    {
        boolean isCreated = true;

        File localDir = new File(Environment.getExternalStorageDirectory() + APP_DIR + File.separator + folderName);

        if (!localDir.exists())
        {
            isCreated = localDir.mkdir();
        }

        return isCreated;
    }

    public static File getLocalFolderPath(String folderName)
    {
        return new File(Environment.getExternalStorageDirectory() + APP_DIR + File.separator + folderName);
    }

    public static boolean createAppDirs()
    {
        // Short-circuits, so when the root can't be made the local folder is never attempted.
        return createRootDir() && createLocalDir();
    }

    public static File getLocalRoot()
    {
      return  new File(Environment.getExternalStorageDirectory()+APP_DIR+File.separator+"local");
    }

    public static File getLocalRoot(String dir)
    {
        return  new File(Environment.getExternalStorageDirectory()+APP_DIR+File.separator+"local"+ File.separator +dir);
    }

    public static boolean createTmpStorage()
    {
        boolean create = true;

        String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator+"tmp";

        File rootDir = new File(absolutePath);

        if (!rootDir.exists())
        {
            create = rootDir.mkdir();
        }

        return create;
    }

    /**
     * The path is relative to the Downloads directory, and getTmpDirAbsolute adds that prefix.
     */
    public static String getTmpDir(String dir)
    {
        return "tmp"+File.separator+dir;
    }

    public static String getTmpDirAbsolute(String dir)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+File.separator+getTmpDir(dir);
    }

    public static boolean moveFile(File source, File target)
    {
        // renameTo returns false instead of throwing, for example when source and target lie on
        // different file systems.
        return  source.renameTo(target);
    }
}
