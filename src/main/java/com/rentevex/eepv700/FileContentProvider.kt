/*
 * Manages one subdirectory of the app's private files directory: clearDirectory creates it when
 * missing and deletes the files in it, createFile makes an empty file there, which needs the
 * directory to exist first, and getUri turns a file into a content URI through FileProvider.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

object FileContentProvider {

    private const val DIRECTORY = "pdf_and_csv"
    private const val AUTHORITY = "com.rentevex.eepv700.fileprovider"

    fun clearDirectory(activity: Activity) {
        File(activity.filesDir, DIRECTORY).run {
            mkdir() // create directory if it does not exists
            listFiles()!!.forEach {
                it.delete()
            } // delete all files in directory
        }
    }

    fun createFile(activity: Activity, fileName: String): File {
        return File(File(activity.filesDir, DIRECTORY), fileName).apply {
            createNewFile()
        }

    }

    fun getUri(activity: Activity, file: File): Uri {
        return FileProvider.getUriForFile(
            activity, AUTHORITY, file)
    }
}
