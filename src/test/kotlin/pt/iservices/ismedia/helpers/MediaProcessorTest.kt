/*
 * Tests MediaProcessor's path from channel JSON to files on disk, along with its scheduling and
 * cleanup. The files are served by a local API server and downloaded on background threads. Each
 * sync goes through syncAndWaitReady, which passes channels to updateData. It then polls the main
 * looper in real time until the recorder has seen every channel announced ready and the download
 * manager is idle. up registers the served bytes and the recorder before any sync. down releases
 * the processor, deletes the content folder and stops the server, and only then fails the test if
 * a background thread threw. Scheduling tests set priorities first and read nextChannelCandidate
 * or currentChannel afterwards.
 */
package pt.iservices.ismedia.helpers

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.testsupport.LocalApiServer
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.MediaPriority
import pt.norvatra.downloadmanager.DownloadItem
import pt.norvatra.downloadmanager.DownloadManagerV2

/** Channels to playable files, through MediaProcessor.updateData with downloads from this machine. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS of the local server
class MediaProcessorTest {

    /**
     * Started in up with the three files registered, and stopped in down.
     */
    private val server = LocalApiServer()
    /**
     * Byte blocks of different sizes served as the files; the sizes and MD5 hashes in the JSON are
     * computed from them, so only the bytes matter, not any image format.
     */
    private val png1 = ByteArray(3000) { (it * 7).toByte() }
    private val png2 = ByteArray(2000) { (it * 13).toByte() }
    private val mp4 = ByteArray(50_000) { (it % 251).toByte() }

    /**
     * Each pair holds the download progress and the overall progress of one report, in the order
     * received.
     */
    private val progress = mutableListOf<Pair<Int, Int>>()
    /**
     * Association ids in the order the channels were announced ready; syncAndWaitReady counts only
     * the entries added after it starts.
     */
    private val readyChannels = mutableListOf<String?>()
    private val recorder = object : MediaProcessor.Callback {
        override fun onChannelReady(channel: Channel) { readyChannels.add(channel.associationId) }
        override fun onProgressUpdate(downloadProgress: Int, globalProgress: Int, item: DownloadItem) {
            progress.add(downloadProgress to globalProgress)
        }
        override fun onQueueFinished() {}
    }

    private val uncaught = mutableListOf<Throwable>()
    /**
     * Taken when the instance is built, before up replaces it, so down can put the app's handler
     * back.
     */
    private val appHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun up() {
        // The app's own handler restarts the process on an uncaught error; here it fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); uncaught.add(e) }
        server.start()
        // The chained calls register all three files before any sync requests them.
        server.onBytes("/files/a.png", png1).onBytes("/files/b.png", png2).onBytes("/files/clip.mp4", mp4)
        // Set before any updateData call, so the first ready and progress reports are recorded.
        MediaProcessor.setListener(recorder)
    }

    @After
    fun down() {
        MediaProcessor.release()
        AppFolders.rmContentFolder()
        server.stop()
        // Restored before the assertion, so a failing test still leaves the app's own handler in
        // place.
        Thread.setDefaultUncaughtExceptionHandler(appHandler)
        assertEquals("uncaught errors", emptyList<Throwable>(), uncaught)
    }

    // --- helpers ---

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * fileHash and fileSize are empty when bytes is null, as for a web page or an item without a
     * given size; every item shows for 5 s.
     */
    private fun media(id: String, name: String, type: String, path: String, bytes: ByteArray?, format: String) =
        """{"id":"$id","name":"$name","type":"$type","path":"$path","fileHash":"${bytes?.let { md5(it) } ?: ""}",
           "fileformat":"$format","fileSize":"${bytes?.size ?: ""}","visible_time":"00:00:05"}"""

    /**
     * days is inserted after channelOrder inside displayInfos, so it must begin with a comma,
     * which the callers' joinToString prefix supplies.
     */
    private fun channel(id: String, updatedAt: String, order: String, vararg medias: String, displayType: String = "6", days: String = "") =
        Gson().fromJson(
            """{"associationId":"$id","idChannel":"$id","name":"ch$id","displayType":"$displayType","updatedAt":"$updatedAt",
               "displayInfos":{"channelOrder":"$order"$days},"contents":[${medias.joinToString(",")}]}""",
            Channel::class.java
        )

    private val imageA get() = media("11", "a", "imagem", "/files/a.png", png1, "png")
    /**
     * This name already includes its extension, while imageA's name "a" relies on fileformat "png"
     * for its file name.
     */
    private val imageB get() = media("12", "b.png", "imagem", "/files/b.png", png2, "png")
    private val video get() = media("13", "clip", "video", "/files/clip.mp4", mp4, "mp4")
    private val site get() = media("14", "site", "site", "https://www.google.com/", null, "")

    private fun contentFile(name: String) = File(AppFolders.getContentFolder(), name)

    private fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun channelInMap(id: Long) = MediaProcessor.channelsMap[id]

    /** Syncs [channels] and waits until each was announced ready and the download queue is done. */
    private fun syncAndWaitReady(vararg channels: Channel) {
        // Only announcements after this index count, so a channel announced in an earlier sync
        // does not end the wait; the download manager must also be idle, so no file is still being
        // written when the test checks the disk.
        val from = readyChannels.size
        MediaProcessor.updateData(channels.toList())
        waitUntil("channels ready") {
            readyChannels.drop(from).containsAll(channels.map { it.associationId }) &&
                !MediaProcessor.downloadManager.isDownloading
        }
    }

    // --- one test per job ---

    @Test
    fun startContentIsDownloadedCheckedAndPlayed() {
        // One channel with two images, a video and a web page.
        syncAndWaitReady(channel("1", "100", "1", imageA, imageB, video, site))

        assertEquals(md5(png1), Encipher.getMD5OfFile(contentFile("a.png").path))
        assertEquals(md5(png2), Encipher.getMD5OfFile(contentFile("b.png").path))
        assertEquals(md5(mp4), Encipher.getMD5OfFile(contentFile("clip.mp4").path))
        assertEquals("1", MediaProcessor.currentChannel.value?.associationId)
        assertEquals(listOf("1"), readyChannels)
        // The site needs no file, yet it counts among the four playable items.
        assertEquals(4, MediaProcessor.currentChannel.value!!.playableContent.size)
        assertTrue("progress reported", progress.isNotEmpty())
        // The last report's overall progress is 100 once the queue is done.
        assertEquals(100, progress.last().second)
    }

    @Test
    fun syncReplacesOutdatedAndCleansRemovedChannels() {
        syncAndWaitReady(channel("1", "100", "1", imageA, imageB), channel("2", "100", "2", video))

        // Channel 1 is outdated and drops b.png; channel 2 is gone; channel 3 is new.
        syncAndWaitReady(channel("1", "200", "2", imageA), channel("3", "100", "1", site))

        // Channel 2 is missing from the second sync, so its entry is removed; channel 1 is
        // replaced by its copy with updatedAt "200".
        assertEquals(setOf(1L, 3L), MediaProcessor.channelsMap.keys)
        assertTrue(contentFile("a.png").exists())
        assertFalse("media dropped from the outdated channel", contentFile("b.png").exists())
        assertFalse("media of the removed channel", contentFile("clip.mp4").exists())
        assertEquals(1, channelInMap(1)!!.contents!!.size)
    }

    @Test
    fun integrityCheckKeepsGoodFilesAndDownloadsWrongOnes() {
        contentFile("a.png").writeBytes(png1)                 // right size and MD5: kept
        contentFile("b.png").writeBytes(png2.copyOf(10))      // wrong size: downloaded

        syncAndWaitReady(channel("1", "100", "1", imageA, imageB))

        // No request for a.png shows that the local file passed the size and MD5 check.
        assertTrue(server.requestsTo("/files/a.png").isEmpty())
        assertEquals(1, server.requestsTo("/files/b.png").size)
        assertEquals(md5(png2), Encipher.getMD5OfFile(contentFile("b.png").path))
        assertEquals(FileState.AVAILABLE, channelInMap(1)!!.contents!![1].fileState)
    }

    @Test
    fun readyChannelsFollowTheScheduleAndRotate() {
        // Calendar counts Sunday as 1, so index i + 1 matches today, and only today's field is
        // "1".
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
            .mapIndexed { i, d -> "\"$d\":\"${if (i + 1 == today) "1" else "0"}\"" }.joinToString(",", prefix = ",")
        // A single priority that checks weekdays but not hours or days.
        MediaProcessor.setPriorities(listOf(MediaPriority(priority = "2", showWeekDays = "1", showHours = "0", showDays = "0")))

        syncAndWaitReady(
            channel("1", "100", "1", imageA),
            channel("2", "100", "2", imageB),
            channel("5", "100", "3", video, displayType = "2", days = days)
        )
        // The channel scheduled for today's weekday wins over the default rotation.
        assertEquals("5", MediaProcessor.nextChannelCandidate?.associationId)

        // With no priorities, the next channel follows channelOrder: from channel 1 (order "1")
        // the next is channel 2 (order "2"), and signalSwitchToNext makes that candidate current.
        MediaProcessor.setPriorities(emptyList())
        MediaProcessor.setCurrentChannel(channelInMap(1))
        MediaProcessor.calculateNextChannel()
        MediaProcessor.signalSwitchToNext()
        assertEquals("2", MediaProcessor.currentChannel.value?.associationId)
    }

    /** A YouTube item without a size only has to exist, and a minutes:seconds display time is used. */
    @Test
    fun youtubeWithoutSizeAndTwoPartDisplayTimeAreAccepted() {
        contentFile("yt.mp4").writeBytes(mp4)
        val youtube = media("15", "yt", "youtube", "/files/yt.mp4", null, "mp4")

        // "00:07" has two parts, read as minutes and seconds: 0 min 7 s gives 7000 ms.
        syncAndWaitReady(channel("1", "100", "1", imageA.replace("00:00:05", "00:07"), youtube))

        // The YouTube item has no size or hash, so the file written before the sync only has to
        // exist.
        assertEquals(FileState.AVAILABLE, channelInMap(1)!!.contents!![1].fileState)
        assertEquals(7000L, channelInMap(1)!!.contents!![0].mediaDuration)
    }

    /** A download queue that was cancelled mid-file starts again. */
    @Test
    fun aCancelledQueueStartsAgain() {
        // This reply waits 1.5 s, so the cancel at 300 ms lands while slow.png is still
        // downloading.
        server.on("/files/slow.png") { Thread.sleep(1_500); "slow" }
        val completed = mutableListOf<String>()
        // A separate manager, not MediaProcessor's own, so the test controls when it starts and
        // when it is cancelled.
        val manager = DownloadManagerV2(CoroutineScope(Dispatchers.IO), object : DownloadManagerV2.Callback {
            override fun onProgressUpdate(downloadProgress: Int, globalProgress: Int, item: DownloadItem) {}
            override fun onDownloadCompleted(item: DownloadItem) { completed.add(item.fileName) }
            override fun onQueueFinished() {}
        })
        val folder = AppFolders.getContentFolder().path
        manager.addDownload(DownloadItem(1, "https://media-api.example/files/slow.png", "slow.png", folder, null))
        manager.start()
        Thread.sleep(300)
        manager.cancel()

        // Added after the cancel; the test passes only if a second start runs the queue again
        // through to completion.
        manager.addDownload(DownloadItem(2, "https://media-api.example/files/a.png", "a.png", folder, png1.size.toLong()))
        manager.start()

        waitUntil("a.png downloaded") { "a.png" in completed }
    }

    /** A decoder that plays 1080p AVC but not 2160p sets the 1080p limits. */
    @Test
    fun videoLimitsFollowTheDecoder() {
        val format = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
        // Registers one AVC decoder for 1920 × 1080 at High profile level 4.2, with no 2160p
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel42
                }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ).build())

        // DeviceVideoInspector reads the codec list, so the limits it reports follow the single
        // decoder added above.
        assertEquals(VideoConstraints(1920, 1080, 20_000_000), DeviceVideoInspector.getCapabilities(iSMedia.getInstance()))
    }

    @Test
    fun softCleanupDeletesOnlyUnusedFiles() {
        syncAndWaitReady(channel("1", "100", "1", imageA))
        // Written after the sync, so no channel refers to it.
        val stray = contentFile("old.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        MediaProcessor.performSoftCleanup()
        // The cleanup runs in the background, so the looper is polled until the file is gone.
        waitUntil("stray file deleted") { !stray.exists() }

        assertTrue(contentFile("a.png").exists())
    }

    @Test
    fun incompatibleMediaIsMarkedAndPlaybackMovesOn() {
        syncAndWaitReady(channel("1", "100", "1", imageA), channel("2", "100", "2", imageB))
        MediaProcessor.setCurrentChannel(channelInMap(1))

        // 11 is imageA's id and the only item in channel 1; marking it leaves channel 1 with
        // nothing to play, so the processor moves on to channel 2.
        MediaProcessor.markMediaAsIncompatible(11L)
        waitUntil("switch to channel 2") { MediaProcessor.currentChannel.value?.associationId == "2" }

        assertEquals(FileState.NOT_AVAILABLE, channelInMap(1)!!.contents!![0].fileState)
        assertEquals(ChannelState.NOT_AVAILABLE, channelInMap(1)!!.channelState)
    }

    // --- faults ---

    @Test
    fun fileAlteredOnDiskIsDownloadedAgain() {
        syncAndWaitReady(channel("1", "100", "1", imageA))
        contentFile("a.png").writeBytes(ByteArray(png1.size))  // same size, other bytes
        // Cleared so that progress.last() below comes from the second sync's queue.
        progress.clear()

        syncAndWaitReady(channel("1", "100", "1", imageA))

        // Two requests in all: one from the first sync and one re-download after the MD5 no longer
        // matched.
        assertEquals(2, server.requestsTo("/files/a.png").size)
        assertEquals(md5(png1), Encipher.getMD5OfFile(contentFile("a.png").path))
        assertEquals("the second queue's progress also ends at 100", 100, progress.last().second)
    }

    @Test
    fun nameWithoutExtensionIsFoundAndNotDownloadedAgain() {
        syncAndWaitReady(channel("1", "100", "1", imageA))   // media name "a", format "png"
        // The second sync has the same updatedAt and the same items, so this instance should stay
        // current.
        val playing = MediaProcessor.currentChannel.value
        syncAndWaitReady(channel("1", "100", "1", imageA))

        // The saved a.png is matched to the media named "a" with format "png", so only the first
        // sync requested it.
        assertEquals(1, server.requestsTo("/files/a.png").size)
        assertNotNull(playing)
        assertSame("an unchanged channel keeps playing", playing, MediaProcessor.currentChannel.value)
    }

    @Test
    fun channelOutsideItsWeekdayIsNotScheduled() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
            .mapIndexed { i, d -> "\"$d\":\"${if (i + 1 == today) "0" else "1"}\"" }.joinToString(",", prefix = ",")
        // In days, today's field is "0" and every other day's is "1", the reverse of the rotation
        // test.
        MediaProcessor.setPriorities(listOf(MediaPriority(priority = "2", showWeekDays = "1", showHours = "0", showDays = "0")))

        syncAndWaitReady(channel("5", "100", "1", imageA, displayType = "2", days = days))
        MediaProcessor.calculateNextChannel()

        // Channel 5 is the only channel and is off today, so there is no candidate.
        assertNull(MediaProcessor.nextChannelCandidate)
    }

    @Test
    fun channelIsScheduledOnlyWithinItsHours() {
        val allDays = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
            .joinToString(",", prefix = ",") { "\"$it\":\"1\"" }
        // A window that holds the current time, and one that does not.
        val other = if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) "12:00:00" to "23:59:59" else "00:00:00" to "11:59:59"
        // other is the half of the day the current hour is not in: before noon it is 12:00:00 to
        // 23:59:59, otherwise 00:00:00 to 11:59:59.
        MediaProcessor.setPriorities(listOf(MediaPriority(priority = "3", showWeekDays = "1", showHours = "1", showDays = "0")))

        syncAndWaitReady(
            channel("7", "100", "1", imageA, displayType = "3", days = "$allDays,\"initialHour\":\"00:00:00\",\"endHour\":\"23:59:59\""),
            channel("8", "100", "2", imageB, displayType = "3", days = "$allDays,\"initialHour\":\"${other.first}\",\"endHour\":\"${other.second}\"")
        )
        MediaProcessor.setCurrentChannel(channelInMap(7))
        MediaProcessor.calculateNextChannel()

        // Channel 8's window does not hold the current time, so channel 7, whose window spans the
        // whole day, is chosen even though it is already current.
        assertEquals("7", MediaProcessor.nextChannelCandidate?.associationId)
    }
}
