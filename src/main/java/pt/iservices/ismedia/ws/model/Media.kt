package pt.iservices.ismedia.ws.model

import android.annotation.SuppressLint
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import pt.iservices.ismedia.helpers.Encipher
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia

import timber.log.Timber

@Keep
@SuppressLint("ParcelCreator")
class Media(
    @Expose
    @SerializedName("id")
    val id: String? = "",

    /** Name of the File. */
    @Expose
    @SerializedName("name")
    var name: String? = "",

    /** Type of the Media can be image, video, youtube, site and so.
     * @see pt.iservices.ismedia.helpers.enum_.FileType */
    @Expose
    @SerializedName("type")
    val type: String? = "",

    /** URL Path for downloading the Media file from server. */
    @SerializedName("path")
    @Expose
    var path: String? = "",

    /** Media File Hash in MD5. */
    @Expose
    @SerializedName("fileHash")
    val fileHash: String? = "",

    @Expose
    @SerializedName("visible_time")
    val visibleTime: String? = "",

    @Expose
    @SerializedName("fileformat")
    val fileFormat: String? = "",

    @Expose
    @SerializedName("contentsOrder")
    val contentsOrder: String? = "",

    @Expose
    @SerializedName("updatedAt")
    val updatedAt: String? = "",

    @Expose
    @SerializedName("fileSize")
    var fileSize: String? = "",
) {
    /**
     * Id of the download enqueued for this Media file.
     */
    @Expose(serialize = false, deserialize = false)
    var downloadId: Int = 0

    /**
     * Duration in milliseconds that the Media stays on screen while displayed.
     * @see calculateMediaUIDuration
     */
    var mediaDuration: Long = 0L

    /**
     * Check if File was already downloaded or the current state.
     * @see pt.iservices.ismedia.helpers.enum_.FileState
     */
    @Expose(serialize = false, deserialize = false)
    var fileState: FileState = FileState.UNKNOWN

    /**
     * Location to the Media file in local storage.
     */
    @Expose(serialize = false, deserialize = false)
    var filePath: String = ""

    /**
     * Get the File Type of this Media.
     * @see FileType
     */
    val fileType: FileType
        get() = FileType.toEnum(type)

    /**
     * Get the Full URL Path for the Media file to be downloaded.
     * YouTube media return their path as is.
     */
    fun getMediaUrl(): String {
        // A null path becomes empty; YouTube paths are returned unchanged, all others are resolved
        // through getUrlWith.
        val mediaPath = path ?: ""
        return if (this.fileType == FileType.Youtube) {
            mediaPath
        } else iSMedia.getInstance().getUrlWith(with = mediaPath)
    }

    /**
     * Get the MD5 Hash String version for the Media File to determine if local file hash match with File Hash from API.
     * @see pt.iservices.ismedia.helpers.Encipher
     * @see FileType
     */
    fun encryptFileInMD5(): String? {
        val mediaName = name ?: ""
        var fileName = ""
        try {

            when (this.fileType) {
                FileType.Site -> {}
                FileType.Youtube -> {
                    // Check only for YouTube videos...
                    if (fileFormat?.isNotEmpty() == true) {
                        fileName = if (mediaName.contains(".${fileFormat}")) {
                            // Keeps only the text before the first dot, e.g. "promo.v2.mp4" with
                            // fileFormat "mp4" hashes "promo".
                            mediaName.split(".").first()
                        } else mediaName
                    }
                }
                else -> fileName = filePath
            }

            // Site never sets fileName, so Site media always returns null here, as does any other
            // type with an empty filePath.
            if (fileName.isNotEmpty()) {
                // MD5 of the name string, or of the file itself for the other types...
                val encryptedMD5Hash = when (fileType) {
                    FileType.Site -> Encipher.getMD5OfString(fileName)
                    FileType.Youtube -> Encipher.getMD5OfString(fileName)
                    else -> Encipher.getMD5OfFile(fileName)
                }

                return encryptedMD5Hash
            }

        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
        // Any failure, including an unreadable file, yields null instead of a hash.
        return null
    }

    /**
     * @see hasDisplayTime
     * @return the duration of milliseconds determine on server, from [visibleTime] as hours:minutes:seconds.
     */
    private fun getDisplayTimeInMills(): Long {
        try {

            val visibleTimeProperty = visibleTime ?: ""
            if (visibleTimeProperty.isEmpty())
                return 0

            // The two-part minutes:seconds form counts as zero hours.
            val times: List<String> = visibleTimeProperty.split(":").let { if (it.size == 2) listOf("0") + it else it }
            if (times.isNotEmpty()) {
                /// Get Hours, Minutes and Seconds...
                val hours = times[0].toLong()
                val minutes = times[1].toLong()
                val seconds = times[2].toLong()
                // Example: "01:02:03" gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms.
                return (60 * 60 * 1000 * hours) + (60 * 1000 * minutes) + (1000 * seconds)
            }
        } catch (e: Exception) {
            // Non-numeric parts land here, so a bad value is logged and treated as no display
            // time.
            val errorMessage = e.localizedMessage ?: e.message
            ?: "Fail to determine display time for Media `$name` at: `$filePath`!"
            Timber.e(e, errorMessage)

            // Log Listener to Analytics (LegacyEngine)
            AppLoggerBridge.log(EventType.INVALID_TIME, errorMessage, e)
        }

        // Could not be determined
        return 0L
    }

    /**
     * Determine if this Media file has a Display Time duration set in [visibleTime].
     * @see getDisplayTimeInMills
     */
    val hasDisplayTime: Boolean
        get() = getDisplayTimeInMills() > 0L

    /**
     * Calculates the duration in milliseconds based on the visible_time format (HH:mm:ss or mm:ss).
     * Returns 0L if parsing fails or visible_time is invalid.
     */
    fun calculateVisibleDuration(): Long {
        visibleTime ?: return 0L
        if (visibleTime.isEmpty()) return 0L

        return try {
            // A non-numeric part throws inside the try, so it is logged and returns 0.
            val times = visibleTime.split(":").map { it.toLong() }
            when (times.size) {
                3 -> { // HH:mm:ss
                    val hours = times[0]
                    val minutes = times[1]
                    val seconds = times[2]
                    (hours * 3600 + minutes * 60 + seconds) * 1000
                }
                // Example: "02:30" gives (120 + 30) * 1000 = 150,000 ms; any other part count
                // gives 0.
                2 -> { // mm:ss
                    val minutes = times[0]
                    val seconds = times[1]
                    (minutes * 60 + seconds) * 1000
                }
                else -> 0L
            }
        } catch (e: Exception) {
            val errorMessage = e.localizedMessage ?: e.message ?: "Fail to determine display time for Media `$name` at: `$filePath`!"
            Timber.e(e, errorMessage)

            // Log Listener to Analytics (LegacyEngine)
            AppLoggerBridge.log(EventType.INVALID_TIME, errorMessage, e)
            0L
        }
    }

    /**
     * This Media duration of active visible time or the default duration based on a preset value of milliseconds or by the Media type file like video or youtube.
     * @see getDefaultDisplayTime
     */
    fun calculateMediaUIDuration() {
        // Handle this time duration in Milliseconds
        val mediaDisplayTime = getDisplayTimeInMills()
        // A positive server display time always wins over the type-based default.
        if (mediaDisplayTime > 0L) {
            Timber.d("Media Type: `${type}` display time: `$mediaDisplayTime`ms")
            mediaDuration = mediaDisplayTime
            return
        }

        val mediaDefaultDuration = getDefaultDisplayTime()
        Timber.d("Media Type: `${type}` without display time ... Set default display time: `${mediaDefaultDuration}`ms")
        // For video and YouTube this can be 0 when the file's duration cannot be read.
        mediaDuration = mediaDefaultDuration
    }

    /**
     * Get the display time for a Media file when its undifined or iss a Site, Image tipe so then is not possible to determine the Display Time length
     * and so should be set a default time in Milliseconds.
     */
    private fun getDefaultDisplayTime(): Long {
        // With no local file yet, every type gets 1 second, since video length cannot be read.
        if (filePath.isEmpty()) {
            return 1000L
        }
        return when (this.fileType) {
            FileType.Site -> {
                // default time for site
                20 * 1000L
            }
            // YouTube media with a local file are timed from that file, like Video.
            FileType.Youtube -> {
                getVideoFileTime(filePath)
            }
            FileType.Imagem -> {
                5 * 1000L
            }
            FileType.Video -> {
                getVideoFileTime(filePath)
            }
            else -> {
                1 * 1000L
            }
        }
    }

    /**
     * Get the Length of the Video file in Milliseconds.
     * @param url: local path for the video
     * @see getVideoDurByMP
     */
    private fun getVideoFileTime(url: String?): Long {

        // Check if file is accessible
        if (url.isNullOrEmpty() || MediaUtils.checkIfFileIsAccessible(url) == false) {
            // 0 lets callers tell an unreadable or missing file from a real duration.
            return 0L
        }

        val currentContext = iSMedia.getInstance().applicationContext ?: return 0L

        val retriever = MediaMetadataRetriever()
        try {
            val uri = Uri.parse(url)
            retriever.setDataSource(currentContext, uri)
            val timeStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            ) ?: ""
            retriever.release()
            return timeStr.toLongOrNull() ?: 0L

        } catch (e: Exception) {
            val errorMessage = e.localizedMessage ?: e.message ?: "Fail to get the video file duration time! ... Use default value instead!"
            Timber.e(e, errorMessage)

            // Log Listener to Analytics (LegacyEngine)
            AppLoggerBridge.log(EventType.VIDEO_ERROR, errorMessage, e)

            // Try to get it by MediaPlayer
            return getVideoDurByMP(url)
        } finally {
            retriever.release()
        }
    }

    /**
     * Get the Length of the Video file in Milliseconds.
     * @param url: local path for the video
     * @see getVideoFileTime
     */
    private fun getVideoDurByMP(url: String?): Long {
        if (url.isNullOrEmpty()) return 0L

        val currentContext = iSMedia.getInstance().applicationContext ?: return 0L

        var player: MediaPlayer? = null
        try {
            val uri = Uri.parse(url)
            // MediaPlayer.create returns null when it cannot open the source. Reading duration
            // then throws, which is caught below and ends in 0.
            player = MediaPlayer.create(currentContext, uri)
            return player.duration.toLong()

        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        } finally {
            // Releases the player on every path, including after a successful read.
            player?.release()
        }
        return 0L
    }

}
