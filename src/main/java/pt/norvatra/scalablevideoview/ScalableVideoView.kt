package pt.norvatra.scalablevideoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * A [TextureView] that plays a video through its own [MediaPlayer]. The picture is scaled to fit
 * the view, keeping the video's aspect ratio, centred.
 */
class ScalableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    init {
        surfaceTextureListener = this
    }

    private fun player(): MediaPlayer =
        mediaPlayer ?: MediaPlayer().also { player ->
            mediaPlayer = player
            surface?.let { player.setSurface(it) }
            player.setOnVideoSizeChangedListener { _, width, height -> scaleVideo(width, height) }
        }

    fun setDataSource(context: Context, uri: Uri) {
        player().setDataSource(context, uri)
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        player().setOnCompletionListener(listener)
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener?) {
        player().setOnErrorListener(listener)
    }

    /** Prepares the data source in the background; [listener] is called once it can start. */
    fun prepareAsync(listener: MediaPlayer.OnPreparedListener) {
        val player = player()
        player.setOnPreparedListener(listener)
        player.prepareAsync()
    }

    val currentPosition: Int
        get() = mediaPlayer?.currentPosition ?: 0

    fun isPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer?.setVolume(leftVolume, rightVolume)
    }

    /** Plays the video again from its start. */
    fun restart() {
        mediaPlayer?.let {
            it.seekTo(0)
            it.start()
        }
    }

    fun stop() {
        mediaPlayer?.stop()
    }

    fun release() {
        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
    }

    private fun scaleVideo(videoWidth: Int, videoHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val scale = minOf(viewWidth / videoWidth, viewHeight / videoHeight)
        val matrix = Matrix()
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2, viewHeight / 2)
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        mediaPlayer?.setSurface(newSurface)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer?.let { scaleVideo(it.videoWidth, it.videoHeight) }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
