/*
 * Downscales a picture file by a power of two and writes the result as a JPEG in the cache folder
 * under MyApp.path.
 */
package com.leo.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.leo.MyApp
import java.io.File
import java.io.FileOutputStream

object Image {
    /**
     * Writes the picture at path, its longest side at most 1080 px, as a new JPEG under
     * MyApp.path + "cache" and returns the new file's path.
     */
    fun save(path: String): String {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var size = 1
        // The sample size doubles until the longest side divided by it is at most 1080. For
        // 4000x3000: 4000/1, then 4000/2 = 2000, then 4000/4 = 1000, so the size is 4. Integer
        // division means a 2161 px side stops at 2, because 2161/2 = 1080.
        while (Math.max(options.outWidth, options.outHeight) / size > 1080) size *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = size
        val bitmap = BitmapFactory.decodeFile(path, options)
        // Files are named by the current time in milliseconds. FileOutputStream throws if the
        // cache folder does not already exist.
        val file = File(MyApp.path + "cache", "${System.currentTimeMillis()}.jpg")
        // JPEG quality is 85. use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return file.path
    }
}
