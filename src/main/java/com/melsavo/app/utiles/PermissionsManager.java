package com.melsavo.app.utiles;

import android.Manifest;
import android.os.Build;

public class PermissionsManager {

    private PermissionsManager() {
    }

    /**
     * The permission that gives access to the user's pictures: READ_MEDIA_IMAGES from Android 13,
     * READ_EXTERNAL_STORAGE before.
     */
    public static String getGalleryPermission() {
        // TIRAMISU is API 33. Apps targeting it must ask for READ_MEDIA_IMAGES, because
        // READ_EXTERNAL_STORAGE no longer covers images there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
