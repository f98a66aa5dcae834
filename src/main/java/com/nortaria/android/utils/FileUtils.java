package com.nortaria.android.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Utility class for common file actions like rename, delete folder and so on.
 */
public class FileUtils {

    /**
     * Get a content URI for the given {@link File} object.
     *
     * @param context The application context.
     * @param file The File object to share.
     * @return The content URI from the app provider
     */
    public static Uri getUriFromFile(final Context context, final File file) {
        LogUtils.log(context.getPackageName() + ".provider");
        // The authority is the package name plus ".provider". It must match the FileProvider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Check is valid filename in file system
     *
     * @param fileName Name of the file
     * @return True if valid file name else not
     */
    public static boolean isValidFileName(final String fileName) {
        boolean isValidFIleName = false;
        final File tempFile = new File(fileName);
        try {
            // Only checks that the path can be resolved. No file is created.
            tempFile.getCanonicalPath();
            isValidFIleName = true;
        } catch (IOException ignored) {
        }

        return isValidFIleName;
    }

    /**
     * Remove extension from file name
     *
     * @param fileName Name of the file
     * @return File name without extension
     */
    public static String getFileNameWithoutExt(final String fileName) {
        String ret = fileName;
        try {
            int lastIndex = fileName.lastIndexOf(".");
            // Requiring > 0 keeps dot-files whole: ".nomedia" stays ".nomedia", while "a.b.mp3"
            // becomes "a.b".
            if (lastIndex > 0)
                ret = fileName.substring(0, lastIndex);
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Get file extension
     *
     * @param fileName Name of the file
     * @return File extension
     */
    public static String getFileExtension(final String fileName) {
        // "song.mp3" gives "mp3". ".nomedia" and "a." both give "".
        if (fileName.lastIndexOf(".") > 0)
            return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        else
            return "";
    }

    /**
     * Rename a folder
     *
     * @param from Path of the folder
     * @param to   New path of the folder
     * @return True if rename was performed else just return false
     */
    public static boolean renameFolder(final String from, final String to) {
        boolean isRenamed = false;
        File folder = new File(from);

        if (folder.isDirectory()) {
            File newFolder = new File(to);
            // renameTo reports failure as false. A missing or non-directory source also gives
            // false.
            isRenamed = folder.renameTo(newFolder);
        }

        return isRenamed;
    }

    /**
     * Delete a folder
     *
     * @param name Path of the folder
     * @return True if delete was performed else just return false
     */
    public static boolean deleteFolder(final String name) {
        boolean isDeleted = false;
        File f = new File(name);
        if (f.exists()) {
            if (f.isDirectory()) {
                // File.delete removes only an empty directory, so a non-empty folder returns
                // false.
                isDeleted = f.delete();
            }
        }

        return isDeleted;
    }
}
