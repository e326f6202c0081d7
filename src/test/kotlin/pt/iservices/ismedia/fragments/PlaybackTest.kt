/*
 * Plays channels end to end through MainActivity under Robolectric, with files written to the real
 * content folder and a local API server answering the network calls. Each test builds channel JSON
 * from media items, fixes up their file paths and states in play, and hands the channel to
 * MediaProcessor. It then steps the paused main looper's clock with idle(seconds) and checks which
 * fragment fills the container. update and startedFragments follow changes to a playlist that is
 * already playing, and down tears down the activity, the shared MediaProcessor state, the content
 * folder and the server, in that order.
 */
package pt.iservices.ismedia.fragments

import android.media.MediaPlayer
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.setAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.setOrientation
import pt.iservices.ismedia.helpers.SPreferences.setOrientationChangedAt
import pt.iservices.ismedia.helpers.SPreferences.setSoundEnable
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.authority
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.views.RotateLayout
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor
import pt.iservices.ismedia.testsupport.LocalApiServer
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.norvatra.scalablevideoview.ScalableVideoView

/** A channel's images, video and web page played in order through MainActivity and MediaPlaybackAdapter. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS of the local server
class PlaybackTest {

    /**
     * A new server for each test instance, started in up and stopped in down.
     */
    private val server = LocalApiServer()
    /**
     * lateinit because only tests that call play build an activity; down checks isInitialized
     * before tearing it down.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun up() {
        server.start()
        pngFile("a.png"); pngFile("b.png")
        // clip.mp4's contents are a counting byte pattern; the video test gives the player its
        // duration through ShadowMediaPlayer.
        File(AppFolders.getContentFolder(), "clip.mp4").writeBytes(ByteArray(4000) { it.toByte() })
    }

    @After
    fun down() {
        // Runs only when a test built the activity; the activity is ended before the shared
        // processor and the folder are cleared.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        MediaProcessor.release()
        // Deletes every file written to the content folder, so the next test starts with none.
        AppFolders.rmContentFolder()
        server.stop()
    }

    // --- helpers ---

    private fun pngFile(name: String) =
        File(AppFolders.getContentFolder(), name).also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * fileformat is the part of file after its first dot and fileSize is that file's length in the
     * content folder; both are empty when file is null, as for a web page. visible_time has a
     * single digit for seconds, so seconds must be 0 to 9; for example, 3 gives "00:00:03".
     */
    private fun media(id: String, name: String, type: String, file: String?, seconds: Int, path: String = "") =
        """{"id":"$id","name":"$name","type":"$type","path":"$path","fileformat":"${file?.substringAfter('.') ?: ""}",
           "fileSize":"${file?.let { File(AppFolders.getContentFolder(), it).length() } ?: ""}","visible_time":"00:00:0$seconds"}"""

    /** A ready channel whose media are on disk (or, for [missing] ids, are not), playing through MainActivity. */
    private fun play(vararg medias: String, missing: Set<String> = emptySet()): Channel {
        // Every channel here has associationId "1", which matches the key 1 used below and in
        // update.
        val channel = Gson().fromJson("""{"associationId":"1","name":"ch1","displayType":"6","contents":[${medias.joinToString(",")}]}""", Channel::class.java)
        channel.contents!!.forEach {
            // The path is built from the media's name and format, not from media's file argument:
            // name "a" with format "png" gives content/a.png. An item without a format, such as a
            // site, gets an empty path.
            it.filePath = if (it.fileFormat.isNullOrEmpty()) "" else File(AppFolders.getContentFolder(), "${it.name}.${it.fileFormat}").absolutePath
            // The suffix points the item at a file that does not exist while its state still says
            // available, so the failure only shows up at playback.
            if (it.id in missing) it.filePath += ".missing"
            it.fileState = FileState.AVAILABLE
            // Derives each item's play time from its visible_time before playback starts.
            it.calculateMediaUIDuration()
        }
        channel.channelState = ChannelState.READY_TO_PLAY
        // Stored under key 1, where update's wait looks for the channel with associationId 1.
        MediaProcessor.channelsMap[1L] = channel

        // The activity is set up before the channel is made current, and the idle that follows
        // lets the first fragment attach.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        MediaProcessor.setCurrentChannel(channel)
        idle()
        return channel
    }

    /** A newer version of the playing channel (associationId 1) synced through MediaProcessor, as the content reply does. */
    private fun update(vararg medias: String) {
        // updatedAt "200" marks this copy as newer than the playing one, which has none. Its items
        // carry no file path or state, so the sync has to find the files itself.
        MediaProcessor.updateData(listOf(Gson().fromJson(
            """{"associationId":"1","name":"ch1","displayType":"6","updatedAt":"200","contents":[${medias.joinToString(",")}]}""", Channel::class.java)))
        // takeIf stops the old entry from ending the wait; only the copy with updatedAt "200" that
        // has become ready counts.
        idleUntil("update synced") { MediaProcessor.channelsMap[1L]?.takeIf { it.updatedAt == "200" }?.channelState == ChannelState.READY_TO_PLAY }
    }

    /** Every playback fragment started from now on, in order. */
    private fun startedFragments(): List<BaseFragment> = mutableListOf<BaseFragment>().also { started ->
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Keeps only BaseFragment instances, in the order they start. The callback is
            // registered without recursion, so child fragments are not reported, and the returned
            // list keeps growing as playback goes on.
            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) { (f as? BaseFragment)?.let(started::add) }
        }, false)
    }

    /**
     * Polls in real time, unlike idle(seconds): a 15 s wall-clock limit with 20 ms sleeps gives
     * background threads time to report back through the main looper.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Advances the main looper's clock by the given seconds plus 100 ms, so a timer due exactly on
     * a whole second has fired: idle(2) moves 2100 ms and idle() moves 100 ms.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    /**
     * The cast fails the test if the container holds anything other than a playback fragment, or
     * nothing at all.
     */
    private val shown: BaseFragment
        get() = controller.get().supportFragmentManager.findFragmentById(R.id.container) as BaseFragment

    /**
     * Reads ScalableVideoView's private mediaPlayer field by reflection, so its shadow can be
     * inspected.
     */
    private fun playerOf(fragment: VideoFragment): MediaPlayer =
        ScalableVideoView::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(fragment.videoView) as MediaPlayer

    // --- one test per job ---

    @Test
    fun imageIsShownForItsDisplayTimeThenTheNextItem() {
        play(media("1", "a", "imagem", "a.png", 3), media("2", "b", "imagem", "b.png", 3))

        val first = shown as ImageFragment
        assertEquals("a", first.media?.name)
        assertNotNull(first.imageView?.drawable)

        // play's idle has already moved the clock 100 ms, so after idle(2) it stands at 2.2 s,
        // short of the 3 s display time; after idle(1) it reaches 3.3 s, past it.
        idle(2)
        assertSame(first, shown)
        idle(1)
        assertEquals("b", shown.media?.name)
    }

    @Test
    fun videoPlaysTheLocalFileThroughTheFileProviderMutedByPreference() {
        ismedia_sharedPreferencesEditor!!.setSoundEnable(false)
        val context = iSMedia.getInstance()
        val uri = FileProvider.getUriForFile(context, context.authority, File(AppFolders.getContentFolder(), "clip.mp4"))
        // The shadow player plays only data sources it has been told about; this one gets a 2000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(2000, 0))

        play(media("3", "clip", "video", "clip.mp4", 5), media("1", "a", "imagem", "a.png", 3))

        val video = shown as VideoFragment
        val player = shadowOf(playerOf(video))
        // The player is given the FileProvider content URI, not the raw file path.
        assertEquals(DataSource.toDataSource(context, uri), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // Sound is off in preferences, so the left volume is 0.
        assertEquals(0f, player.leftVolume)

        idle(4)   // the 2 s video has looped past its end twice
        assertSame(video, shown)
        idle(2)   // display time over: the next completion hands on
        // With 2 s loops the completions fall at 2, 4 and 6 s; the 5 s display time has passed by
        // the third, when the clock stands at about 6.3 s.
        assertEquals("a", shown.media?.name)
    }

    @Test
    fun webPageLoadsWhenOnlineAndStopsAfterItsDisplayTime() {
        ConnectionManager.start(iSMedia.getInstance())   // probe again now that the server is up
        // The probe's result comes back through the main looper, so the loop waits for it in real
        // time.
        idleUntil("online") { ConnectionManager.isConnected() }

        play(media("4", "site", "site", null, 3, path = "https://www.google.com/"), media("1", "a", "imagem", "a.png", 3))

        val web = shown as WebFragment
        // The shadow WebView records the URL it was asked to load.
        assertEquals("https://www.google.com/", shadowOf(web.webView!!).lastLoadedUrl)
        idle(3)
        assertEquals("a", shown.media?.name)
    }

    @Test
    fun playlistStartsAgainAfterItsLastItem() {
        play(media("1", "a", "imagem", "a.png", 2), media("2", "b", "imagem", "b.png", 2))

        // Two items of 2 s each: at 2.2 s the second item (position 1) is playing, and at 4.3 s
        // the list has wrapped back to position 0.
        idle(2)
        assertEquals(1, shown.position)
        idle(2)
        assertEquals(0, shown.position)
        assertEquals("a", shown.media?.name)
    }

    @Test
    fun mediaAddedToThePlayingChannelPlaysFromTheNextLoop() {
        val a = media("1", "a", "imagem", "a.png", 2)
        val b = media("2", "b", "imagem", "b.png", 2)
        val c = media("3", "c", "imagem", pngFile("c.png").name, 2)
        play(a, b)
        // Registered after play, so the first fragment, already started, is not in the list.
        val started = startedFragments()

        update(a, b, c)
        repeat(8) { idle(1) }   // the rest of this loop and the next one

        // The failure message lists the names that did start, so a failed run shows what played.
        assertTrue(started.map { it.media?.name }.toString(), started.any { it.media?.name == "c" })
    }

    @Test
    fun mediaRemovedFromThePlayingChannelIsNotPlayedAgain() {
        pngFile("c.png")
        val a = media("1", "a", "imagem", "a.png", 2)
        val c = media("3", "c", "imagem", "c.png", 2)
        play(a, media("2", "b", "imagem", "b.png", 2), c)
        val started = startedFragments()

        update(a, c)
        repeat(10) { idle(1) }

        // Drops everything before the first fragment at position 0 that started after the update,
        // and asserts such a restart happened, so only the new loop is compared. "a, c, a" shows
        // that b is gone and that the loop wraps after two items.
        val nextLoop = started.drop(started.indexOfFirst { it.position == 0 }.also { assertTrue("loop restarted", it >= 0) })
        assertEquals(listOf("a", "c", "a"), nextLoop.map { it.media?.name }.take(3))
    }

    @Test
    fun orientationFromTheUpdatesPollTurnsTheScreenAndPlaybackGoesOn() {
        ConnectionManager.start(iSMedia.getInstance())
        idleUntil("online") { ConnectionManager.isConnected() }
        ismedia_sharedPreferencesEditor!!.setAPIPeriodicCallsEnable(true)
        // The machine-updates poll is answered with orientation 90 and a change time, with no new
        // content offered.
        server.on("player/get_machine_updates.php") { """{"hasUpdates":false,"orientation":"90","orientationChangedAt":9000000000}""" }
        ismedia_sharedPreferencesEditor!!.setOrientation(0)
        play(media("1", "a", "imagem", "a.png", 3), media("2", "b", "imagem", "b.png", 3))
        // The app's in-memory machine info is replaced by one with id 7 and no orientation or
        // change time.
        iSMedia.getInstance().machineInfo = MachineInfo(machineId = "7", orientation = null, orientationChangedAt = null)
        val before = shown
        try {
            // Starts one poll directly instead of waiting for the periodic call.
            iSMedia.getInstance().mediaController!!.getMachineUpdates()

            // Blocks until the server has seen the request; the looper is then polled until the
            // RotateLayout reports 90.
            server.awaitRequest("player/get_machine_updates.php")
            idleUntil("turned") { controller.get().findViewById<RotateLayout>(R.id.rotateView)?.angle == 90 }
            idle(2)   // the player restarts in the new orientation
            assertNotSame(before, shown)
            assertTrue(shown.isMediaVisible)
        } finally {
            // Runs even when an assertion in the try fails, so tests that run later in the JVM do
            // not start turned.
            ismedia_sharedPreferencesEditor!!.setOrientation(-1)   // none stored, as at the start
            ismedia_sharedPreferencesEditor!!.setOrientationChangedAt(0)
        }
    }

    // --- faults ---

    @Test
    fun imageThatFailsToLoadIsReportedAndSkipped() {
        val channel = play(media("1", "a", "imagem", "a.png", 3), media("2", "b", "imagem", "b.png", 3), missing = setOf("1"))
        // The missing file is only found when the fragment loads it, so the loop waits until the
        // first item's state has changed.
        idleUntil("media marked") { channel.contents!![0].fileState == FileState.NOT_AVAILABLE }

        assertEquals("b", shown.media?.name)
        assertTrue(shown is ImageFragment)

        idle(3)   // end of the playlist: the channel starts again without the failed image
        assertEquals("b", shown.media?.name)
        // b at position 0 shows that the failed image was taken out of the list, not just passed
        // over.
        assertEquals(0, shown.position)
    }

    @Test
    fun videoThatCannotPlayHandsOnOnlyOnce() {
        // The video file is missing: the next item is shown at once, and must then keep its own time.
        play(media("3", "clip", "video", "clip.mp4", 2), media("1", "a", "imagem", "a.png", 3),
            media("2", "b", "imagem", "b.png", 3), missing = setOf("3"))
        // a is already showing after play's 100 ms, so the failed video gave way without waiting
        // out its 2 s.
        assertEquals("a", shown.media?.name)

        idle(3)
        // Kept by reference, so the check below can tell a new fragment for the same item apart
        // from the one already shown.
        val second = shown
        assertEquals("b", second.media?.name)
        idle(1)   // the failed video's 2 s + 2 s timers would have moved the playlist back here
        assertSame(second, shown)
    }
}
