/*
 * Walks the app from the main screen through a recorded test to the share screen and presses next
 * with every item selected. It then inspects the chooser intent it starts. The test checks that
 * the wrapped ACTION_SEND_MULTIPLE resolves to an app whose filter takes only PDFs. It checks that
 * the URIs come from the app's FileProvider, that each one resolves to a file of the same size
 * under files/pdf_and_csv, and that the PDF has one page. Last, it checks that PdfFile throws an
 * IOException when the disk is full.
 */
package com.rentevex.eepv700

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Holds the main activity controller that Host.startMain returns, and is set inside the test.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun nextWritesPdfAndCsvAndOpensChooser() {
        controller = Host.startMain()
        val main = controller.get()
        Drive.connect(main)
        val result = Robolectric.buildActivity(ResultView::class.java, Drive.recordTest(main)).setup().get()
        result.findViewById<View>(R.id.shareBtn).performClick()
        // Builds ShareView from the intent that ResultView started, so it gets the same extras the
        // share button passed.
        val share = Robolectric.buildActivity(ShareView::class.java, shadowOf(result).nextStartedActivity).setup().get()
        share.findViewById<View>(R.id.allShareBtn).performClick()
        share.findViewById<View>(R.id.nextBtn).performClick()

        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // An app that takes PDFs is offered.
        val mail = ComponentName("com.example.mail", "com.example.mail.Send")
        shadowOf(share.packageManager).addActivityIfNotPresent(mail)
        shadowOf(share.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE, "application/pdf"))
        // Only the added app resolves, which shows the send intent's type matches the
        // application/pdf filter.
        assertEquals(listOf(mail.className), share.packageManager.queryIntentActivities(send, 0).map { it.activityInfo.name })
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF comes before the CSV. Both are named after the recorded test.
        assertEquals(listOf("/pdf_and_csv/Test 1.pdf", "/pdf_and_csv/Test 1_data.csv"), uris.map { it.path })
        assertEquals(setOf("com.rentevex.eepv700.fileprovider"), uris.map { it.authority }.toSet())
        // The manifest's FileProvider maps each URI back to its file under files/pdf_and_csv.
        val files = uris.map { uri ->
            share.contentResolver.query(uri, null, null, null, null)!!.use { c ->
                c.moveToFirst()
                // The provider's display name gives the file name. Its size column must equal the
                // real file length, which shows the URI points at that file.
                File(File(share.filesDir, "pdf_and_csv"), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
                    .also { assertEquals(it.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE))) }
            }
        }
        // The one page PdfFile printed for a test of one cylinder.
        assertTrue("/Type /Pages /Count 1 " in String(files[0].readBytes(), Charsets.ISO_8859_1))
        // A PDF the disk has no room for is an error, not a file to share.
        assertThrows(IOException::class.java) { PdfFile(share).createPdfFile(File("/dev/full")) }
    }
}
