/*
 * Blurs a bitmap through the blur transformation it extends, can keep the upper rows of the source
 * sharp, and can tint the blurred rows. The constructor arguments are held in one Config. That
 * Config decides the split height, the tint paint, the disk cache key and equality, so two
 * instances with equal settings are treated as the same transformation. In transform the sharp top
 * slice is copied first, then the superclass blurs the whole source, and the two are drawn
 * together onto a pooled bitmap.
 */
package app.imageloader

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import app.util2.BitmapScaler
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Rect
import java.security.MessageDigest
import com.bumptech.glide.util.Util
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Blur transformation with balance between performance and quality
 * To achieve this we perform the following:
 * 1. Downscale the image using the [blurSampling] parameter (No effect if blurSampling = 1)
 * 2. Call glide's blur bitmap transformation with a [blurRadius] radius
 * 3. If [blurAreaHeightRatio] is between 0 and 1:
 *      - Scale the blurred image back to the original size
 *      - Replace the 1-ratio top part of it with the top part of the original image
 * 4. Apply a [maskColor] filter to the blurred part if it's passed
 */
class BlurTransform(blurAreaHeightRatio: Float, maskColor: Long? = null, blurRadius: Float = 25f, blurSampling: Int = 1) : BlurTransformation(blurRadius.toInt(), blurSampling) {
    private val config = Config(blurRadius, blurAreaHeightRatio, maskColor, blurSampling)
    /**
     * Built on first use and then reused; LightingColorFilter multiplies each pixel's RGB by the
     * low 32 bits of maskColor and adds nothing, so a gray mask darkens the blurred area.
     */
    private val maskPaint by lazy {
        when (val mask = config.maskColor) {
            null -> null
            else -> Paint().apply {
                colorFilter = LightingColorFilter(mask.toInt(), 0)
            }
        }
    }

    /**
     * Every Config field goes into the key, so results with different settings are cached apart.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID ${config.blurAreaHeightRatio} ${config.maskColor} ${config.blurRadius} ${config.blurSampling}".toByteArray(Key.CHARSET))
    }

    override fun transform(
        context: Context,
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int,
    ): Bitmap {
        // A ratio at or beyond 0 or 1 means the whole image is blurred. Example: height 1000 and
        // ratio 0.3 give 300, so the top 700 rows stay sharp and the bottom 300 are blurred.
        val notBlurredHeightPx = when {
            config.blurAreaHeightRatio >= 1f || config.blurAreaHeightRatio <= 0f -> 0
            else -> (toTransform.height * config.blurAreaHeightRatio).toInt()
        }
        val notBlurredPartBitmap = when {
            notBlurredHeightPx <= 0 -> null
            else -> {
                // Copies the sharp top rows straight from the source at full resolution.
                pool.get(toTransform.width, toTransform.height - notBlurredHeightPx, toTransform.config).also {
                    Canvas(it).drawBitmap(
                        toTransform,
                        Rect(0, 0, toTransform.width, toTransform.height - notBlurredHeightPx),
                        Rect(0, 0, it.width, it.height),
                        null
                    )
                }
            }
        }

        // With blurSampling above 1 this result can be smaller than the source, which is why the
        // composite branch rescales it.
        val glideTransformed = super.transform(context, pool, toTransform, outWidth, outHeight)

        return when {
            notBlurredPartBitmap == null -> when {
                maskPaint == null -> glideTransformed
                else -> pool.get(glideTransformed.width, glideTransformed.height, glideTransformed.config).apply {
                    Canvas(this).drawBitmap(glideTransformed, 0F, 0F, maskPaint)
                }
            }

            else -> {
                // Rescaled to the source size so the blurred rows line up with the same rows of
                // the original.
                val scaledBitmap = BitmapScaler.scaleBitmap(glideTransformed, toTransform.width, toTransform.height, false)
                val result = pool.get(toTransform.width, toTransform.height, toTransform.config).apply {
                    Canvas(this).run {
                        drawBitmap(notBlurredPartBitmap, 0F, 0F, null)

                        val startHeight = toTransform.height - notBlurredHeightPx
                        // Only rows from startHeight down are taken from the blurred image, and
                        // the mask applies to them alone, leaving the sharp slice untouched.
                        drawBitmap(
                            scaledBitmap,
                            Rect(0, startHeight, toTransform.width, toTransform.height),
                            Rect(0, startHeight, toTransform.width, toTransform.height),
                            maskPaint
                        )
                    }
                }

                result
            }
        }
    }

    /**
     * Config is a data class, so equality compares all four settings.
     */
    override fun equals(other: Any?): Boolean = other is BlurTransform && other.config == config

    override fun hashCode(): Int =
        Util.hashCode(
            -1316611432,
            Util.hashCode(
                config.blurRadius,
                Util.hashCode(
                    config.blurAreaHeightRatio,
                    Util.hashCode(config.blurRadius, Util.hashCode(config.maskColor, Util.hashCode(config.blurSampling)))
                )
            )
        )

    companion object {
        private const val ID = "com.example.mobile.client.android.bus.core.utils.imageloader.BlurTransform.v2"
    }

    private data class Config(val blurRadius: Float, val blurAreaHeightRatio: Float, val maskColor: Long?, val blurSampling: Int)
}
