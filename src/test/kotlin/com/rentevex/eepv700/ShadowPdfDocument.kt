/*
 * Replaces PdfDocument under Robolectric. startPage gives each page a white bitmap at twice the
 * page size, with a canvas scaled by two so that drawing in points fills it, and keeps the pages
 * in the order they were started. writeTo then builds a PDF 1.4 file in memory. Object 1 is the
 * catalog and object 2 is the page tree. Each page then takes three objects in a row: the page,
 * its content stream and its image. An xref table of byte offsets and a trailer close the file.
 */
package com.rentevex.eepv700

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the host's PdfDocument, whose native PDF writer Robolectric lacks: each page is a
 * canvas on a bitmap (twice the page size in points), and writeTo writes a PDF with one image per
 * page. Only what PdfFile calls: startPage, finishPage, writeTo (close is the real one).
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * The position of a page in this list fixes its object numbers: page i is object 3 + 3i.
     */
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // A 612 by 792 point page becomes a 1224 by 1584 pixel bitmap.
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        pages += info to bitmap
        // The real Page wraps the canvas and the info, so callers draw straight into the stored
        // bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * Nothing to do here, since the bitmap already holds whatever was drawn.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            // The offset is taken before the header is written, so it points at "N 0 obj". The
            // buffer holds the whole file from its first byte, so the offsets are absolute.
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) pdf.write("stream\n".toByteArray() + stream + "\nendstream\n".toByteArray())
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // With two pages the kids are "3 0 R 6 0 R", which match the numbers the loop gives out.
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
        for ((info, bitmap) in pages) {
            // This is the number the next obj call will take. For the first page offsets holds 2
            // entries, so n is 3, the content is 4 and the image is 5.
            val n = offsets.size + 1
            val (w, h) = info.pageWidth to info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents ${n + 1} 0 R /Resources << /XObject << /Im ${n + 2} 0 R >> >> >>")
            // The cm matrix stretches the unit image square to w by h points. The doubled bitmap
            // therefore covers exactly the MediaBox.
            val content = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Length ${content.size} >>", content)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val image = ByteArrayOutputStream()
            // Writes three bytes per pixel, red, green, blue, and drops the alpha. Closing the
            // stream through use finishes the deflate data before image.size() is read.
            DeflaterOutputStream(image).use { z -> pixels.forEach { z.write(Color.red(it)); z.write(Color.green(it)); z.write(Color.blue(it)) } }
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size()} >>", image.toByteArray())
        }
        val xref = pdf.size()
        // The count is one more than the number of objects, because entry 0 is the free head of
        // the list.
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        // Each entry is exactly 20 bytes: a 10-digit offset, generation 00000, n, a space and a
        // newline.
        offsets.forEach { pdf.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        // The file is built in full before anything goes to out, so write errors from out show up
        // only here.
        pdf.writeTo(out)
    }

    companion object {
        private const val SCALE = 2
    }
}
