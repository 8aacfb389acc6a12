/*
 * Wraps an already optimized JPEG in a one-page PDF without re-encoding it. createFromJpeg reads
 * the file and decodes only its bounds to learn the pixel size. It then builds the PDF in memory
 * with buildPdf and checks it against AppConfig.MAX_ATTACHMENT_BYTES before writing, so an
 * oversized result leaves no target file. buildPdf writes five objects by hand and records each
 * byte offset for the cross-reference table.
 */
package nl.obnerix.bonnen.crypto

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import nl.obnerix.bonnen.AppConfig

/**
 * Creates a deliberately small A4-sized PDF containing exactly the optimized JPEG bytes.
 */
object ReceiptPdfGenerator {
    fun createFromJpeg(sourceJpeg: File, targetPdf: File) {
        val jpegBytes = sourceJpeg.readBytes()
        require(jpegBytes.isNotEmpty()) { "De geoptimaliseerde bonfoto is leeg" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) {
            "De bonfoto kon niet voor de PDF worden gelezen"
        }

        val pdfBytes = buildPdf(jpegBytes, bounds.outWidth, bounds.outHeight)
        require(pdfBytes.size <= AppConfig.MAX_ATTACHMENT_BYTES) {
            "De PDF is te groot om veilig als bijlage te versturen"
        }
        targetPdf.parentFile?.mkdirs()
        targetPdf.outputStream().use { it.write(pdfBytes) }
    }

    private fun buildPdf(jpegBytes: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        // The smaller fit factor keeps the aspect ratio inside a 28-point margin. For a 1000×2000
        // image, min(539/1000, 786/2000) = 0.393, which draws it at 393×786 with origin (101, 28),
        // centred on the page.
        val scale = minOf(
            (PAGE_WIDTH_POINTS - 2f * PAGE_MARGIN_POINTS) / imageWidth,
            (PAGE_HEIGHT_POINTS - 2f * PAGE_MARGIN_POINTS) / imageHeight,
        )
        val drawnWidth = imageWidth * scale
        val drawnHeight = imageHeight * scale
        val originX = (PAGE_WIDTH_POINTS - drawnWidth) / 2f
        val originY = (PAGE_HEIGHT_POINTS - drawnHeight) / 2f
        val content = buildString {
            // The cm matrix stretches the image's unit square to the drawn size at the origin, and
            // q and Q save and restore the graphics state around it.
            append("q\n")
            append(formatNumber(drawnWidth)).append(" 0 0 ").append(formatNumber(drawnHeight))
            append(' ').append(formatNumber(originX)).append(' ').append(formatNumber(originY))
            append(" cm\n")
            append("/Im0 Do\n")
            append("Q\n")
        }.toByteArray(Charsets.US_ASCII)

        // The capacity covers the JPEG plus room for the text around it.
        val output = ByteArrayOutputStream(jpegBytes.size + 2_048)
        // Index 0 stays unused because object 0 is the free head entry of the xref table.
        val offsets = IntArray(6)
        fun write(text: String) = output.write(text.toByteArray(Charsets.US_ASCII))
        fun startObject(number: Int) {
            // The offset is taken before the header is written, since each xref entry must point
            // at the start of its "obj" line.
            offsets[number] = output.size()
            write("$number 0 obj\n")
        }

        write("%PDF-1.4\n")
        startObject(1); write("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
        startObject(2); write("<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n")
        startObject(3); write(
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${formatNumber(PAGE_WIDTH_POINTS)} " +
                "${formatNumber(PAGE_HEIGHT_POINTS)}] " +
                "/Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>\nendobj\n",
        )
        // Length is the byte count of the content stream; with ASCII encoding it equals the
        // character count.
        startObject(4); write("<< /Length ${content.size} >>\nstream\n")
        output.write(content)
        write("endstream\nendobj\n")
        // DCTDecode lets the JPEG bytes be embedded exactly as read.
        startObject(5); write(
            "<< /Type /XObject /Subtype /Image /Width $imageWidth /Height $imageHeight " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode " +
                "/Length ${jpegBytes.size} >>\nstream\n",
        )
        output.write(jpegBytes)
        // The newline before endstream is not counted in the declared Length.
        write("\nendstream\nendobj\n")

        val xrefOffset = output.size()
        write("xref\n0 6\n")
        write("0000000000 65535 f \n")
        // Each xref entry must be exactly 20 bytes: a ten-digit offset, generation 00000, the n
        // flag, a space and a newline.
        for (objectNumber in 1..5) write(
            String.format(Locale.US, "%010d 00000 n \n", offsets[objectNumber]),
        )
        // startxref gives the byte offset of the xref keyword, and Size 6 counts objects 0 through
        // 5.
        write("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        return output.toByteArray()
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, as PDF number
     * syntax requires.
     */
    private fun formatNumber(value: Float): String =
        String.format(Locale.US, "%.2f", value)

    private const val PAGE_WIDTH_POINTS = 595f
    private const val PAGE_HEIGHT_POINTS = 842f
    private const val PAGE_MARGIN_POINTS = 28f
}
