/*
 * Handles DownloadManager completion broadcasts. It looks up the finished download by its id and,
 * if the download succeeded, turns the local file into a content URI through FileProvider. It then
 * asks the system to open that URI with the recorded MIME type. The receiver uses the
 * DownloadManager and Activity it was built with, and it unregisters itself from that activity
 * after handling a successful download, so it must have been registered on that same activity.
 */
package com.synovik.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.synovik.FILE_PROVIDER
import java.io.File

class DownloadCompleteReceiver(
        val manager: DownloadManager,
        val activity: Activity
):BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
            // If the extra is missing, the id is 0 and is queried like any other id.
            val downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0
            )
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            val cursor = manager.query(query)

            if (cursor.moveToFirst()) {
                val columnIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS)
                // Failed or pending downloads skip the opening and leave the receiver registered.
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    val path = cursor.getString(cursor
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    val uri = Uri.parse(path)
                    // If the local URI has no path, the cursor is closed and the method returns
                    // without unregistering.
                    val file = uri.path?.let { File(it) } ?: return cursor.close()
                    // The FILE_PROVIDER authority must cover the download location, otherwise
                    // getUriForFile throws.
                    val contentUri = FileProvider.getUriForFile(
                            activity,
                            FILE_PROVIDER,file
                    )

                    val mimeString = cursor.getString(
                            cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
                    )

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(contentUri, mimeString)
                    // Lets the viewer app read the content URI. Assigning flags replaces any flags
                    // set earlier.
                    intent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // This is reached when no installed app handles the MIME type, and the
                        // user sees a toast instead.
                        Toast.makeText(
                                activity,
                                "No application available", Toast.LENGTH_LONG
                        ).show()
                    }

                    activity.unregisterReceiver(this)
                }
            }
            // Closes the cursor on every path that does not return early.
            cursor.close()
        }
    }
}
