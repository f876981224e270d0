// Stand-in for pdfium, the PDF renderer's native library, which Robolectric can't load: a Robolectric shadow
// (named in robolectric.properties) of PdfiumCore that reads the document it is given and answers its own page
// count, a plain A4 page size at the dpi asked, no links, and blank white pages.
package com.jalnovex.heineken.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfiumCore::class)
class ShadowPdfiumCore {
    companion object {
        /** The page count of each document opened, counted from its `/Type /Page` objects; its index is the handle. */
        private val pageCounts = mutableListOf<Int>()

        @JvmStatic
        @Implementation
        fun getNumFd(fd: ParcelFileDescriptor): Int = synchronized(pageCounts) {
            val text = FileInputStream(fd.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
            pageCounts += Regex("/Type\\s*/Page\\b").findAll(text).count()
            pageCounts.size - 1
        }
    }

    @Implementation
    fun nativeOpenDocument(fd: Int, password: String?): Long = fd.toLong()

    @Implementation
    fun nativeGetPageCount(doc: Long): Int = synchronized(pageCounts) { pageCounts[doc.toInt()] }

    @Implementation
    fun nativeLoadPage(doc: Long, pageIndex: Int): Long = doc

    @Implementation
    fun nativeGetPageSizeByIndex(doc: Long, pageIndex: Int, dpi: Int): Size = Size(595 * dpi / 72, 842 * dpi / 72)

    @Implementation
    fun nativeGetPageLinks(page: Long): LongArray = LongArray(0)

    @Implementation
    fun nativeRenderPageBitmap(page: Long, bitmap: Bitmap, dpi: Int, startX: Int, startY: Int,
                               drawSizeHor: Int, drawSizeVer: Int, renderAnnot: Boolean) = bitmap.eraseColor(Color.WHITE)
}
