package fr.brivevio.screencall.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Stand-in for the device's media store: each file handed to [uriFor] gets a content URI whose
 * DATA column gives the file's path back, as the gallery's answers do on a device. Any other URI
 * has no row, as for a file gone from the device.
 */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Nothing to set up: the rows live in the companion's list.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply {
            // The last path segment is an index into paths. An index with no entry gives an empty
            // cursor, and a non-numeric segment throws NumberFormatException.
            paths.getOrNull(uri.lastPathSegment!!.toInt())?.let { addRow(arrayOf(it)) }
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Entries are only ever added, so an index stays valid for the life of the process.
         */
        private val paths = ArrayList<String>()

        fun uriFor(path: String): Uri {
            paths.add(path)
            // For example, the first path handed in gets .../external/file/0, and the second gets
            // .../external/file/1.
            return Uri.parse("content://${MediaStore.AUTHORITY}/external/file/${paths.size - 1}")
        }
    }
}
