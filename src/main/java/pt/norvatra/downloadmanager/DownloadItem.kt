package pt.norvatra.downloadmanager

/**
 * A new item starts IDLE with progress 0, and fileLength may be null.
 */
class DownloadItem(
    var identifier: Long,
    var sourceUrl: String,
    var fileName: String,
    var filePath: String, //Path where the file will be placed after download
    var fileLength: Long? = 0,
    var state: State = State.IDLE,
    var downloadProgress: Int = 0
) {

    enum class State {
        IDLE, DOWNLOADABLE, DOWNLOADING, DOWNLOADED, ERROR
    }
}
