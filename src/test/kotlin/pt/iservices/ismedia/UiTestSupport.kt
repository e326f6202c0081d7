package pt.iservices.ismedia

import android.os.Looper
import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.ws.model.Channel

/**
 * Runs the main looper's due tasks until [condition] holds: the app's background work (network
 * probe, coroutines on Dispatchers.IO) reports back through the main looper. Gives up after
 * about [timeoutMs] of real time.
 */
internal fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val rounds = timeoutMs / 50
    for (i in 0 until rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for: $what")
}

/** An 8x8 PNG, a.png, in the content folder, and a ready-to-play channel of that one image. */
internal fun oneImageChannel(): Pair<File, Channel> {
    val png = File(AppFolders.getContentFolder(), "a.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
    val channel = Gson().fromJson("""{"associationId":"1","name":"ch1","displayType":"6","contents":[{"id":"1","name":"a",
        "type":"imagem","fileformat":"png","fileSize":"${png.length()}","visible_time":"00:00:05"}]}""", Channel::class.java)
    channel.contents!!.forEach { it.filePath = png.path; it.fileState = FileState.AVAILABLE }
    channel.channelState = ChannelState.READY_TO_PLAY
    return png to channel
}
