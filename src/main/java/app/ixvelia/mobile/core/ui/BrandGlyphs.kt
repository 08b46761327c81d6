/*
 * Builds two white-tinted image masks for a word from a bundled drawable and caches them per word.
 * The 起势 word uses the whole source image; the four section words each use one quadrant of a
 * shared image, and any other word falls back to the first quadrant. Each build crops to the dark
 * pixels, then splits them into a plain mask and a reddish accent mask.
 */
package app.ixvelia.mobile.core.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import app.ixvelia.mobile.R
import kotlin.math.max
import kotlin.math.min

internal object BrandGlyphs {
    /**
     * Entries are never removed, and the map is only touched inside the synchronized get.
     */
    private val cache = mutableMapOf<String, WordMask>()

    @Synchronized
    fun get(context: Context, word: String): WordMask = cache.getOrPut(word) {
        val resources = context.resources
        val resId = if (word == "起势") {
            R.drawable.wordmark_ixvelia_source
        } else {
            R.drawable.wordmark_sections_source
        }
        // inSampleSize 2 decodes at half width and height, so all cell coordinates below refer to
        // the reduced bitmap.
        val source = BitmapFactory.decodeResource(
            resources,
            resId,
            BitmapFactory.Options().apply { inSampleSize = 2 },
        )
        // Section words are laid out as a 2x2 grid in the shared source image.
        val index = listOf("计划", "成长", "圈子", "我的").indexOf(word).coerceAtLeast(0)
        // Example: index 3 (我的) gives column 1 and row 1, the bottom-right quadrant.
        val x0 = if (word == "起势") 0 else (index % 2) * source.width / 2
        val y0 = if (word == "起势") 0 else (index / 2) * source.height / 2
        val x1 = if (word == "起势") source.width else x0 + source.width / 2
        val y1 = if (word == "起势") source.height else y0 + source.height / 2
        // Bounding box of the dark glyph pixels inside the cell.
        var minX = x1
        var minY = y1
        var maxX = x0
        var maxY = y0
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val color = source.getPixel(x, y)
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                if (minOf(red, minOf(green, blue)) < 190) {
                    minX = min(minX, x)
                    minY = min(minY, y)
                    maxX = max(maxX, x)
                    maxY = max(maxY, y)
                }
            }
        }
        val width = (maxX - minX + 1).coerceAtLeast(1)
        val height = (maxY - minY + 1).coerceAtLeast(1)
        val white = IntArray(width * height)
        val accent = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = source.getPixel(minX + x, minY + y)
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                // Ink is red-dominant: for example, (200,150,100) passes because 200 > 120, 200 >
                // 183 and 150 > 108.
                val isInk = red > 120 && red > green * 1.22f && green > blue * 1.08f
                if (isInk) {
                    // That example gives an alpha of (200-100)*1.6 = 160.
                    val alpha = ((red - blue) * 1.6f).toInt().coerceIn(0, 255)
                    accent[y * width + x] = (alpha shl 24) or 0x00ffffff
                } else {
                    // Alpha follows darkness: grey 128 gives (255-128)*1.15 = 146, and values
                    // under 25 become 0 so faint background stays clear.
                    val alpha = (((255 - ((red + green + blue) / 3)) * 1.15f).toInt()).coerceIn(0, 255)
                    white[y * width + x] = ((if (alpha < 25) 0 else alpha) shl 24) or 0x00ffffff
                }
            }
        }
        // Every pixel is already copied into arrays, so the decoded bitmap can be freed.
        source.recycle()
        WordMask(
            Bitmap.createBitmap(white, width, height, Bitmap.Config.ARGB_8888).asImageBitmap(),
            Bitmap.createBitmap(accent, width, height, Bitmap.Config.ARGB_8888).asImageBitmap(),
            width.toFloat() / height,
        )
    }
}
