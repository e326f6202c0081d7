package pt.iservices.ismedia.helpers.app_dirs

import android.os.Build
import android.os.Environment
import java.io.File
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import timber.log.Timber

object AppFolders {

    /**
     * Detect if the app folder exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getAppFolder(): File {
        // On Q and later the root sits in the app-specific external files directory. Earlier
        // versions put it at the root of shared external storage.
        val folder = File(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                iSMedia.getInstance().applicationContext.getExternalFilesDir(null)
            else
                Environment.getExternalStorageDirectory(), DIR_MAIN
        )

        if (!folder.exists()) {
            // The folder is created as a side effect of building this message, so dropping the
            // message would also drop the creation. mkdir creates one level only, and a false
            // result is just logged: the File is returned either way.
            val l = "App root directory created: `${folder.mkdir()}`"

            Timber.d(l)

            AppLoggerBridge.log(
                EventType.INFORMATION,
                l)
        }

        return folder
    }

    /**
     * Detect if the app update folder exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getVersionFolder(): File {
        // Each subfolder getter calls getAppFolder first, so the parent exists before the
        // single-level mkdir. The mkdir result is ignored, so a failure only shows when the caller
        // uses the folder.
        val versionPath = File(getAppFolder(), DIR_APK_UPDATES)

        if (!versionPath.exists()) {
            versionPath.mkdir()
        }

        return versionPath
    }

    /**
     * Detect if the app get folder (where media files are stored) exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getContentFolder(): File {
        val folder = File(getAppFolder(), DIR_CONTENT)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * Detect if the app cache folder (where app-related cache files are stored) exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getCacheFolder(): File {
        val folder = File(getAppFolder(), DIR_CACHE)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * Detect if the app website folder (where website images cache files are stored) exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    private fun getWebsiteFolder(): File {
        // Website sits under the content folder, so this chain creates app, then content, then
        // website, in that order.
        val folder = File(getContentFolder(), DIR_WEBSITE)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * Convert a website image cache filename to a full path.
     * @param filename String filename for the selected cache file.
     * @return String Converted file path to store.
     * @throws Exception Failures will blow up.
     */
    fun prepareWebsiteFilePath(filename: String): String {
        // ".jpg" is always appended, so pass the name without an extension: "abc" becomes
        // ".../ismedia/get/website/abc.jpg".
        return "${getWebsiteFolder().path}${File.separator}$filename.jpg"
    }

    /**
     * Detect if the app logs folder exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getLogsDir(): File {
        val folder = File(getAppFolder(), DIR_LOGS)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * Detect if the app screenshots folder exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getScreenshotsFolder(): File {
        // Building from absolutePath resolves to the same location as passing the File itself.
        val folder = File(getAppFolder().absolutePath, DIR_SCREENSHOTS)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * Detect if the app wallpaper folder exist, and it creates if not.
     * @return File instance of the App Folder.
     * @throws Exception Failures will blow up.
     */
    fun getWallpaperDir(): File {
        val folder = File(getAppFolder().absolutePath, DIR_WALLPAPERS)

        if (!folder.exists()) {
            folder.mkdir()
        }

        return folder
    }

    /**
     * List the files of the given folder.
     * @param dir String filepath of the folder to check files.
     * @return Array<out File>? selected Folder Files array or null if it is not a folder or on error.
     */
    fun getFolderFiles(dir: String): Array<out File>? {
        // listFiles returns null when the path is not a directory or on an I/O error, and an empty
        // array for an empty folder.
        return File(dir).listFiles()
    }

    /**
     * Auxiliary getter used to return the iSMedia app wallpaper media file path.
     * @return File? Wallpaper media file path or null if it does not exist.
     */
    fun getWallpaper(): File? {
        try {
            val files = getWallpaperDir().listFiles() ?: return null

            if (files.isEmpty()) return null

            // Sorts the array in place by the number after the name's last "_" (names without one
            // first), and the last entry wins: "wallpaper_10" sorts after "wallpaper_2".
            if (files.size > 1) files.sortBy { file -> file.nameWithoutExtension.substringAfterLast('_').toIntOrNull() ?: -1 }

            return files.last()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }

        return null
    }

    /**
     * Auxiliary getter used to return the iSMedia app wallpaper media file name.
     * @return String Wallpaper media file name if it does not exist a default name will be returned.
     */
    val getWallpaperName: String
        get() {
            try {
                // The suffix is the current file count: an empty folder gives "wallpaper_0.png",
                // and a null listing gives "wallpaper_null.png".
                return "${DIR_WALLPAPERS}_${getWallpaperDir().listFiles()?.size}.png"
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            }

            // Only reached on an exception. This fallback has no extension.
            return DIR_WALLPAPERS
        }

    /**
     * Method used to delete the app folder.
     */
    fun rmAppFolder() {
        try {
            // getAppFolder recreates the folder if it is missing, so the delete always runs.
            // deleteRecursively returns false when anything is left behind.
            val l = "Directory `$DIR_MAIN` deleted: `${getAppFolder().deleteRecursively()}`"

            Timber.d(l)

            AppLoggerBridge.log(
                EventType.INFORMATION,
                l)

        } catch (e: Exception) {

            // Falls back through both messages to a fixed text, so the logged message is never
            // null.
            val m = e.localizedMessage
                ?: e.message
                ?: "Could not delete `$DIR_MAIN` directory!"

            Timber.e(e)

            AppLoggerBridge.log(
                EventType.FILE_ERROR,
                m,
                e)
        }
    }

    /**
     * Method used to delete the get folder (where media files are stored).
     */
    fun rmContentFolder() {
        try {
            // Only the content folder is removed. The app folder it was resolved from is recreated
            // if needed and kept.
            val l = "Directory `$DIR_CONTENT` deleted: `${getContentFolder().deleteRecursively()}`"

            Timber.d(l)

            AppLoggerBridge.log(
                EventType.INFORMATION,
                l)

        } catch (e: Exception) {

            val m = e.localizedMessage
                ?: e.message
                ?: "Could not delete `$DIR_CONTENT` directory!"

            Timber.e(e)

            AppLoggerBridge.log(
                EventType.FILE_ERROR,
                m,
                e)
        }
    }

    /**
     * Check if app main folder and their subfolders do have the required permissions or privileges for reading and writing to them.
     */
    fun checkFiles() {
        try {
            // These getters create any missing folders first, so the check reflects the folders
            // after creation.
            val appDirectory = getAppFolder()
            val logsDirectory = getLogsDir()
            val contentDirectory = getAppFolder()
            val getFolderDirectory = getContentFolder()
            val screenshotsDirectory = getScreenshotsFolder()
            val cacheDirectory = getCacheFolder()

            // A single warning lists every checked folder when any one of them lacks read or write
            // access.
            if (!appDirectory.canWrite() || !appDirectory.canRead() ||
                !logsDirectory.canWrite() || !logsDirectory.canRead() ||
                !contentDirectory.canWrite() || !contentDirectory.canRead() ||
                !getFolderDirectory.canWrite() || !getFolderDirectory.canRead() ||
                !screenshotsDirectory.canWrite() || !screenshotsDirectory.canRead() ||
                !cacheDirectory.canWrite() || !cacheDirectory.canRead()) {

                val l = StringBuilder()
                l.append("Some App directories do not have the required permissions or privileges:")
                l.append("Directory Name: [ canWrite & canRead ]")
                l.append("\n")
                l.append("`${appDirectory.name}`: [ `${appDirectory.canWrite()}` & `${appDirectory.canRead()}` ]")
                l.append("\n")
                l.append("`${logsDirectory.name}`: [ `${logsDirectory.canWrite()}` & `${logsDirectory.canRead()}` ]")
                l.append("\n")
                l.append("`${contentDirectory.name}`: [ `${contentDirectory.canWrite()}` & `${contentDirectory.canRead()}` ]")
                l.append("\n")
                l.append("`${getFolderDirectory.name}`: [ `${getFolderDirectory.canWrite()}` & `${getFolderDirectory.canRead()}` ]")
                l.append("\n")
                l.append("`${screenshotsDirectory.name}`: [ `${screenshotsDirectory.canWrite()}` & `${screenshotsDirectory.canRead()}` ]")
                l.append("\n")
                l.append("`${cacheDirectory.name}`: [ `${cacheDirectory.canWrite()}` & `${cacheDirectory.canRead()}` ]")
                l.append("\n")

                val s = l.toString()

                Timber.w(s)

                AppLoggerBridge.log(
                    EventType.FILE_ERROR,
                    s)

            }

        } catch (e: Exception) {

            // Errors are logged and not rethrown, so this check never fails its caller.
            val m = e.localizedMessage ?: e.message ?: "Fail to check files permissions!"

            Timber.e(e)

            AppLoggerBridge.log(
                EventType.FILE_ERROR,
                m,
                e)
        }
    }

    /**
     * All names are lowercased, so on disk they read "ismedia", "ismediaupdates" and so on.
     */
    private val DIR_MAIN = "iSMedia".lowercase()

    private val DIR_CONTENT = "get".lowercase()

    private val DIR_CACHE = "cache".lowercase()

    private val DIR_APK_UPDATES = "iSMediaUpdates".lowercase()

    private val DIR_LOGS = "logs".lowercase()

    private val DIR_WEBSITE = "website".lowercase()

    private val DIR_SCREENSHOTS = "screenshots".lowercase()

    private val DIR_WALLPAPERS = "wallpaper".lowercase()
}
