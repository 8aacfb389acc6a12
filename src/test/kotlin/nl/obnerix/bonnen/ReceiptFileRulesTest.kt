/*
 * Calls CryptoManager, ImageOptimizer and ReceiptPdfGenerator directly on files in a temporary
 * folder, with no UI; HostRule still installs the keystore that encryption needs.
 */
package nl.obnerix.bonnen

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import nl.obnerix.bonnen.crypto.CryptoManager
import nl.obnerix.bonnen.crypto.ImageOptimizer
import nl.obnerix.bonnen.crypto.ReceiptPdfGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** The rules a save rests on: encryption, the upright photo and the PDF's structure. */
@RunWith(AndroidJUnit4::class)
class ReceiptFileRulesTest {
    @get:Rule val host = HostRule()
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun cryptoManagerDecryptsWhatItEncryptedAndRefusesAChangedByte() {
        // Seed 7 gives the same 10,000 bytes on every run, so a failure can be repeated exactly.
        val plain = folder.newFile().apply { writeBytes(Random(7).nextBytes(10_000)) }
        val sealed = File(folder.root, "sealed")
        CryptoManager().encrypt(plain, sealed)
        // A second CryptoManager instance decrypts, so the test relies on the key being found
        // again in the keystore rather than held by one object.
        assertArrayEquals(plain.readBytes(), CryptoManager().decryptToBytes(sealed))

        val bytes = sealed.readBytes()
        // Flipping the lowest bit of byte 5,000 keeps the file's size the same; decryption must
        // then throw rather than return altered bytes.
        bytes[5_000] = (bytes[5_000].toInt() xor 1).toByte()
        sealed.writeBytes(bytes)
        assertThrows(Exception::class.java) { CryptoManager().decryptToBytes(sealed) }
    }

    @Test
    fun imageOptimizerTurnsAPhotoTaggedRotate90Upright() {
        val photo = folder.newFile("photo.jpg").apply { writeBytes(jpeg(600, 400)) }
        ExifInterface(photo).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val optimized = File(folder.root, "optimized.jpg")
        ImageOptimizer.optimize(photo, optimized)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(optimized.path, bounds)
        // BitmapFactory ignores the EXIF tag, so these bounds show that the pixels themselves were
        // turned: 600×400 goes in and 400×600 comes out.
        assertEquals(400 to 600, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun pdfXrefPointsAtEachObjectAndHoldsTheJpegWhole() {
        val jpeg = jpeg()
        val pdfFile = File(folder.root, "bon.pdf")
        ReceiptPdfGenerator.createFromJpeg(folder.newFile().apply { writeBytes(jpeg) }, pdfFile)
        // ISO-8859-1 maps each byte to one character, so string indexes equal byte offsets in the
        // file.
        val pdf = String(pdfFile.readBytes(), Charsets.ISO_8859_1)

        val xref = pdf.substringAfter("startxref\n").substringBefore('\n').toInt()
        assertTrue(pdf.startsWith("xref\n0 6\n", xref))
        val offsets = pdf.substring(xref).lines().subList(3, 8).map { it.take(10).toInt() }
        offsets.forEachIndexed { index, offset -> assertTrue(pdf.startsWith("${index + 1} 0 obj", offset)) }
        // The JPEG's bytes must appear whole and unchanged inside the PDF, not re-encoded.
        assertTrue(pdf.contains(String(jpeg, Charsets.ISO_8859_1)))
    }
}
