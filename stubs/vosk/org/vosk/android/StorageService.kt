// Small working replacement for vosk-android's StorageService (com.alphacephei:vosk-android is not
// served): copies an asset folder into the app's files and opens it as an org.vosk.Model.
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import org.vosk.Model

object StorageService {
    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    /** Unpacks on a background thread; either callback then runs on the main thread. */
    @JvmStatic
    fun unpack(
        context: Context,
        sourcePath: String,
        targetPath: String,
        completeCallback: Callback<Model>,
        errorCallback: Callback<IOException>,
    ) {
        val main = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val target = File(context.getExternalFilesDir(null) ?: context.filesDir, targetPath)
                target.deleteRecursively()
                if (!copy(context.assets, sourcePath, target)) throw IOException("Asset folder $sourcePath is missing or empty")
                val model = Model(target.absolutePath)
                main.post { completeCallback.onComplete(model) }
            } catch (error: Throwable) {
                // Also covers a native library missing on this device.
                val failure = error as? IOException ?: IOException(error)
                main.post { errorCallback.onComplete(failure) }
            }
        }
        executor.shutdown()
    }

    // Copies the folder's files and subfolders; returns false when the folder has nothing in it.
    private fun copy(assets: AssetManager, path: String, target: File): Boolean {
        val names = assets.list(path).orEmpty()
        if (names.isEmpty()) return false
        target.mkdirs()
        for (name in names) {
            val child = "$path/$name"
            if (!copy(assets, child, File(target, name))) {
                assets.open(child).use { input -> File(target, name).outputStream().use { input.copyTo(it) } }
            }
        }
        return true
    }
}
