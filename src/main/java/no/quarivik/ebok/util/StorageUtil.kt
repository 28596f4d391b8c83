/*
 * Builds file URIs for a book storage folder and its Thumbnails and .temp subfolders, and creates
 * each folder during construction if it is missing. The getters re-run the matching make function
 * before returning, so a folder deleted after construction is recreated on access. setTempDir only
 * replaces the temp URI, and the new location takes effect the next time makeTempFolder runs.
 */
package no.quarivik.ebok.util

import android.os.Environment
import com.adobe.reader.ReaderApp
import java.io.File
import java.net.URI
import java.net.URISyntaxException

class StorageUtil {

    private val bookStorageLocation: URI
    private val thumbnails: URI

    val isWritable: Boolean
    private var bookStorageDirectory: File
    private var thumbnailsDirectory: File

    private var temp: URI
    private var tempDirectory: File

    init {
        // The thumbnail and temp URIs are built by appending to this URI's string form, so both
        // always sit inside the book storage folder.
        bookStorageLocation = URI("file", "", ReaderApp.getDocumentsDirectory(), null)
        thumbnails = URI("$bookStorageLocation/Thumbnails/")

        // Check if external storage is available:
        isWritable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        // The book folder must be created first because makeDirectory uses mkdir, which creates
        // only the last path level and fails if the parent is missing.
        bookStorageDirectory = File(bookStorageLocation)
        if (!bookStorageDirectory.exists()) {
            makeDirectory(bookStorageLocation)
        }
        thumbnailsDirectory = File(thumbnails)
        if (!thumbnailsDirectory.exists()) {
            makeDirectory(thumbnails)
        }

        // open up the temporary files directory
        temp = URI("$bookStorageLocation/.temp/")
        tempDirectory = File(temp)
        if (!tempDirectory.exists()) {
            makeDirectory(temp)
        }
    }

    /**
     * tempDirectory keeps the old folder until makeTempFolder or getTempFolder rebuilds it from
     * the new URI.
     */
    fun setTempDir(osCacheDir: File) {
        try {
            temp = URI(osCacheDir.toURI().toString() + "/")
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

    }

    fun getBookStorageFolder(): File {
        makeBookStorageFolder()
        return bookStorageDirectory
    }



    fun getThumbnailsFolder(): File {
        makeThumbnailsFolder()
        return thumbnailsDirectory
    }



    fun getTempFolder(): File {
        makeTempFolder()
        return tempDirectory
    }

    /**
     * Returns true only when the folder was missing and mkdir succeeded, and false when it already
     * exists or creation failed.
     */
    fun makeBookStorageFolder(): Boolean {
        bookStorageDirectory = File(bookStorageLocation)
        if (!bookStorageDirectory.exists()) {
            return makeDirectory(bookStorageLocation)
        }
        return false
    }



    fun makeThumbnailsFolder(): Boolean {
        thumbnailsDirectory = File(thumbnails)
        if (!thumbnailsDirectory.exists()) {
            return makeDirectory(thumbnails)
        }
        return false
    }

    fun makeActivationStorageFolder(): Boolean {
        return false
    }

    fun makeTempFolder(): Boolean {
        tempDirectory = File(temp)
        if (!tempDirectory.exists()) {
            return makeDirectory(temp)
        }
        return false
    }

    @Deprecated("Please use functions in ReaderApp instead.", ReplaceWith("ReaderApp.getDocumentsDirectory() + \"/\" + filename"))
    fun getBookPathFromFilename(filename: String): String {
        return this.getBookStorageFolder().absolutePath + "/" + filename
    }

    private fun makeDirectory(directoryName: URI): Boolean {
        val dir = File(directoryName)
        if (!dir.exists()) {
            return dir.mkdir()
        }
        return false
    }

    companion object {
        private const val TAG = "ARK.[StorageUtil]"
    }
}
