/*
 * Crops a bitmap to a circle with Glide's circleCrop and, when borderWidth is positive, strokes a
 * ring of borderColor over its edge. The border settings feed the disk cache key, so results with
 * different borders are cached apart.
 */
package app.imageloader

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

class CropCircleBorderTransform(
    private val borderColor: Int,
    private val borderWidth: Float,
) : BitmapTransformation() {
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID $borderWidth $borderColor".toByteArray(Key.CHARSET))
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        // Keeps the source density so the cropped bitmap displays at the same scale.
        bitmap.density = toTransform.density
        if (borderWidth > 0) {
            val paint = Paint()
            paint.color = borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            paint.isAntiAlias = true
            val canvas = Canvas(bitmap)
            // The radius is pulled in by half the stroke width because a stroke is centred on its
            // path, so the whole ring stays inside the circle. Example: a 100x80 output with width
            // 4 gives radius 40 - 2 = 38.
            canvas.drawCircle(
                outWidth / 2F,
                outHeight / 2F,
                outWidth.coerceAtMost(outHeight) / 2F - borderWidth / 2F,
                paint,
            )
        }
        return bitmap
    }

    companion object {
        private const val ID = "com.example.mobile.client.android.bus.core.utils.imageloader.CropCircleBorderTransform.v1"
    }
}
