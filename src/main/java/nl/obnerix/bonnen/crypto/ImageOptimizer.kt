/*
 * Turns a captured receipt photo into a smaller JPEG in a separate file and leaves the source file
 * as it was. optimize runs three steps in order: a subsampled decode, a rotation from the EXIF
 * orientation tag, and JPEG encoding. The encoding lowers quality first and then dimensions until
 * the bytes fit AppConfig.MAX_EMBEDDED_JPEG_BYTES. Each intermediate bitmap is recycled once the
 * next one exists. Nothing is written if the photo cannot be decoded or stays too large.
 */
package nl.obnerix.bonnen.crypto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import nl.obnerix.bonnen.AppConfig

/**
 * Schaalt en comprimeert bonfoto's zonder de originele vastgelegde foto te overschrijven.
 */
object ImageOptimizer {
    fun optimize(source: File, target: File) {
        val decoded = decodeSampled(source, maxSide = 2_200)
        val rotated = rotateIfNeeded(decoded, source)
        // When rotating, createBitmap returns a new bitmap, so the decoded one is freed only when
        // it is a different instance.
        if (rotated !== decoded) decoded.recycle()
        val encoded = encodeWithinLimit(rotated)
        rotated.recycle()
        target.parentFile?.mkdirs()
        target.outputStream().use { it.write(encoded) }
    }

    private fun decodeSampled(file: File, maxSide: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Halves the resolution until the largest side is at most twice maxSide. With maxSide
        // 2200, an 8000×6000 photo stops at sample 2 and decodes to 4000×3000. If the bounds could
        // not be read, the sizes are negative, sample stays 1 and the decode below returns null.
        while (max(bounds.outWidth / sample, bounds.outHeight / sample) > maxSide * 2) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw IllegalArgumentException("De foto kon niet worden gelezen")
    }

    private fun rotateIfNeeded(bitmap: Bitmap, file: File): Bitmap {
        val orientation = ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        // Only the three plain rotations are handled; mirrored orientations are left as decoded.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotation == 0f) return bitmap
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            Matrix().apply { postRotate(rotation) },
            true,
        )
    }

    private fun encodeWithinLimit(original: Bitmap): ByteArray {
        var working = original
        var recycleCurrent = false
        var largestSide = max(working.width, working.height)
        while (true) {
            // Qualities are tried from high to low, and the first encoding within the limit is
            // returned.
            for (quality in intArrayOf(88, 81, 74, 67, 60)) {
                val output = ByteArrayOutputStream()
                working.compress(Bitmap.CompressFormat.JPEG, quality, output)
                val bytes = output.toByteArray()
                if (bytes.size <= AppConfig.MAX_EMBEDDED_JPEG_BYTES) {
                    // Alleen zelf verkleinde tussenversies worden hier vrijgegeven.
                    if (recycleCurrent) working.recycle()
                    return bytes
                }
            }
            // Each round shrinks the largest side to 82 percent. A 1200-pixel side becomes 984;
            // the next round gives 806, which is under 900, so it throws.
            val nextSide = (largestSide * 0.82).toInt()
            if (nextSide < 900) {
                throw IllegalArgumentException("De foto blijft te groot om veilig als bijlage te versturen")
            }
            val ratio = nextSide.toFloat() / largestSide.toFloat()
            val scaled = Bitmap.createScaledBitmap(
                working,
                (working.width * ratio).toInt(),
                (working.height * ratio).toInt(),
                true,
            )
            if (recycleCurrent) working.recycle()
            working = scaled
            // largestSide follows the intended size and is not re-measured from the truncated
            // scaled bitmap.
            largestSide = nextSide
            recycleCurrent = true
        }
    }
}
