package app.ixvelia.mobile.core.media

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import app.ixvelia.mobile.core.ui.BrandGlyphs
import app.ixvelia.mobile.core.ui.IxveliaColors
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Photos and videos of a training go to the local gallery, in an "起势" album. A photo is the
 * training screen as shown, so it carries the pose feedback, with the 起势 mark and the time
 * drawn in its lower left corner.
 */
object TrainingMedia {
    private const val ALBUM = "起势"

    /** Returns false when the screen could not be captured or the gallery refused the file. */
    suspend fun photo(activity: Activity): Boolean = try {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) {
            false
        } else {
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // PixelCopy also reads the camera preview, which drawing the view tree leaves blank.
            val copied = suspendCancellableCoroutine { done ->
                PixelCopy.request(activity.window, shot, { done.resume(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
            }
            if (copied) {
                mark(activity, shot, Date())
                withContext(Dispatchers.IO) {
                    save(activity, "起势_${stamp()}.jpg", "image/jpeg", Environment.DIRECTORY_PICTURES) {
                        shot.compress(Bitmap.CompressFormat.JPEG, 92, it)
                    }
                }
            } else {
                false
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }

    private fun mark(context: Context, shot: Bitmap, time: Date) {
        val canvas = Canvas(shot)
        val unit = shot.width / 30f
        val glyph = BrandGlyphs.get(context, "起势")
        val height = unit * 1.6f
        val box = RectF(unit, shot.height - unit * 4.2f, unit + height * glyph.ratio, shot.height - unit * 4.2f + height)
        canvas.drawBitmap(glyph.body.asAndroidBitmap(), null, box, Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.drawBitmap(
            glyph.accent.asAndroidBitmap(),
            null,
            box,
            Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = PorterDuffColorFilter(IxveliaColors.brandOrange.toArgb(), PorterDuff.Mode.SRC_IN) },
        )
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = unit * 0.9f
            setShadowLayer(unit / 6f, 0f, 0f, Color.BLACK)
        }
        canvas.drawText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time), unit, shot.height - unit * 1.4f, text)
    }

    internal fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    /**
     * Writes one file into the shared album of the given kind (pictures or movies). From Android Q
     * it goes through MediaStore; before that into the public folder, then the media scanner.
     */
    internal fun save(context: Context, name: String, mime: String, directory: String, write: (OutputStream) -> Unit): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = if (directory == Environment.DIRECTORY_MOVIES) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$ALBUM")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(collection, values) ?: return false
            val written = runCatching { resolver.openOutputStream(uri)?.use(write) != null }.getOrDefault(false)
            if (!written) {
                resolver.delete(uri, null, null)
                return false
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return true
        }
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(directory), ALBUM)
        if (!folder.isDirectory && !folder.mkdirs()) return false
        val file = File(folder, name)
        file.outputStream().use(write)
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
        return true
    }
}
