/*
 * Opens uCrop from an Activity with a 1:1 aspect ratio and JPEG output at quality 60. The result
 * is written to one fixed file in the app's cache directory.
 */
package com.melsavo.app.componentes.media

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri

import com.yalantis.ucrop.UCrop

import java.io.File

/**
 * Public Extensions
 */

fun Activity.startCropActivity(uri: Uri) {
    val destinationDir = cacheDir
    val destinationUri = getDestinationUri(destinationDir)
    UCrop.of(uri, destinationUri)
        .withAspectRatio(1f, 1f)
        .withOptions(getAdvancedOptions())
        .start(this)
}

/**
 * Private Utility Functions
 */

private fun getDestinationUri(dir: File): Uri {
    // Every crop uses the same file name, so each result replaces the previous one in cacheDir.
    val destinationFile = File(dir, DESTINATION_FILE_NAME) // temp file
    return Uri.fromFile(destinationFile)
}

private fun getAdvancedOptions(): UCrop.Options {
    return UCrop.Options().apply {
        setCompressionFormat(Bitmap.CompressFormat.JPEG)
        setCompressionQuality(COMPRESSION_QUALITY)
    }
}

private const val COMPRESSION_QUALITY = 60
private const val DESTINATION_FILE_NAME = "mbfrs_tmp.jpg" // Overwritten on every crop
