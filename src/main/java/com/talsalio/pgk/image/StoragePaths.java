/*
 * Holds the single shared folder path that every file name is joined to.
 */
package com.talsalio.pgk.image;

public final class StoragePaths {
    /** The app's own folder for cached images and downloaded files, ending with "/"; IAlemi sets it. */
    public static String imageDir = null;
}
