/*
 * Captures images and writes them as PNG files: a screenshot of the main activity's window or of a
 * given view, a frame of a video file at a given time, or the current frame of a TextureView. The
 * SurfaceView overload hands its bitmap to a callback and does not save it. Every file-writing
 * path passes its bitmap to savePic, which skips a null bitmap or an empty path. toBase64 goes the
 * other way: it reads an image file and re-encodes it as JPEG before Base64-encoding it.
 */
package pt.iservices.ismedia.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.iSMedia

object ImageUtils {

    /**
     * Saves the whole main-activity window; no file is written when there is no main activity.
     */
    fun takePic(filePath: String) {
        savePic(takeScreenshot(), filePath)
    }

    fun takePic(filePath: String, view: View) {
        savePic(takeScreenshot(view), filePath)
    }

    /**
     * Extracts the frame at `time` milliseconds from the video at filePath, scales it to the
     * view's size and writes it to commandFilePath.
     */
    fun takePic(
        commandFilePath: String,
        filePath: String,
        view: View,
        time: Long
    ) {
        savePic(getVideoThumb(view.context, File(filePath), view.width, view.height, time), commandFilePath)
    }

    fun captureVideoFrame(textureView: TextureView, dstFilePath: String) {
        // A TextureView with no available surface gives a null bitmap, so nothing is saved; the
        // copy is a mutable ARGB_8888 bitmap.
        val s = textureView.bitmap ?: return
        val b = s.copy(Bitmap.Config.ARGB_8888, true)
        savePic(b, dstFilePath)
    }

    fun captureVideoFrame(videoView: SurfaceView, callback: (Bitmap?) -> Unit) {
        // A view with zero width or height makes createBitmap throw before any copy starts, and
        // that exception reaches the caller.
        val bitmap = Bitmap.createBitmap(videoView.width, videoView.height, Bitmap.Config.ARGB_8888)

        // A new thread is used for each request and quit after the result, or when the request is
        // rejected. The callback runs on that thread and only on success.
        val handlerThread = HandlerThread("PixelCopyThread")
        handlerThread.start()
        try {
            PixelCopy.request(videoView, bitmap, { copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    callback(bitmap)
                }
                handlerThread.quitSafely()
            }, Handler(handlerThread.looper))
        } catch (e: IllegalArgumentException) {
            // A request the platform rejects, for example when the surface is not valid, calls the
            // callback with null on the caller's thread.
            handlerThread.quitSafely()
            callback(null)
            e.printStackTrace()
        }
    }

    /**
     * Draws the view into a bitmap of its own size; a zero-size view makes createBitmap throw, and
     * the method returns null.
     */
    private fun takeScreenshot(view: View): Bitmap? {
        try {
            val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            view.draw(c)
            return b
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun takeScreenshot(): Bitmap? {
        try {
            val mainActivity: MainActivity? = iSMedia.getInstance().mainActivity
            val r = Rect()
            mainActivity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
            r.top

            // The bitmap takes the size of the default display, not the size of the decor view.
            val width: Int = mainActivity?.windowManager?.defaultDisplay?.width?:0
            val height: Int = mainActivity?.windowManager?.defaultDisplay?.height?:0

            val view: View = mainActivity?.window?.decorView?.rootView ?: return null
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            view.draw(c)
            return b

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun getVideoThumb(context: Context, mediaFile: File, width: Int, height: Int, time: Long): Bitmap? {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            mediaMetadataRetriever.setDataSource(context, Uri.parse(mediaFile.absolutePath))

            // getFrameAtTime takes microseconds, so time = 1500 ms becomes 1,500,000 µs.
            val frame = mediaMetadataRetriever.getFrameAtTime(time * 1000)
            if (frame != null) {
                // extractThumbnail scales and centre-crops the frame to width × height and
                // recycles the source frame.
                val thumb = ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                mediaMetadataRetriever.release()
                return thumb
            }
            mediaMetadataRetriever.release()
            // Reached only when frame is null, so this returns null; the retriever is released on
            // every path.
            frame
        } catch (e: Throwable) {
            e.printStackTrace()
            mediaMetadataRetriever.release()
            null
        }
    }

    private fun savePic(b: Bitmap?, fPath: String) {
        try {
            if(b == null || fPath.isEmpty())
                return
            val fos = FileOutputStream(fPath)
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty string when the image cannot be read or encoded; Base64.DEFAULT wraps its
     * output into lines.
     */
    fun toBase64(imgPath: String): String {
        try {
            val image: ByteArray = convertBitmapToByteArray(imgPath) ?: return ""
            if (image.isEmpty()) return ""
            return Base64.encodeToString(image, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Re-encodes any source format as JPEG at quality 80; an unreadable file makes decodeFile
     * return null, and the exception that follows is caught by toBase64.
     */
    private fun convertBitmapToByteArray(imgPath: String): ByteArray? {
        val bitmap = BitmapFactory.decodeFile(imgPath)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        return baos.toByteArray()
    }
}
