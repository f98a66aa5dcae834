/*
 * Declares an empty PlaylistBackup class with no fields or methods.
 */
package com.nortaria.android.dataloader;

public class PlaylistBackup {
}
