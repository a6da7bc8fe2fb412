/*
 * Reads only the image's size first, chooses a power-of-two sample size from it, decodes at that
 * size and writes the bitmap as a quality-80 JPEG into cache/images, returning that file. A failed
 * decode, folder or compress step raises IOException.
 */
package `in`.talrarex.imagecompressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a smaller JPEG copy of an image into the app's cache, for uploading.
 */
class ImageZipper(private val context: Context) {

    private val maxSide = 1024

    @Throws(IOException::class)
    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)

        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        // Doubles while one more halving still leaves the longer side at least maxSide. A 4000 px
        // side stops at 2 and decodes about 2000 px. Any side under 2048 stays at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw IOException("Not an image: ${file.name}")

        val directory = File(context.cacheDir, "images")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create $directory")
        // The input's base name plus .jpg, so a later image with the same base name replaces the
        // earlier one.
        val compressed = File(directory, file.nameWithoutExtension + ".jpg")
        FileOutputStream(compressed).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) throw IOException("Cannot compress ${file.name}")
        }
        return compressed
    }
}
