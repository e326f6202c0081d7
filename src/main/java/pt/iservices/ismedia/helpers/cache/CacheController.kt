/*
 * Persists three server responses as JSON files in the app cache folder and reads them back:
 * configuration, content (ApiResponse) and machine updates, each under its own fixed file name.
 * Writers either serialize with Gson or write the given string as is, and they only log failures.
 * Readers deserialize the file and, on any failure, log through both Timber and AppLoggerBridge
 * and return null. removeAPICache clears all three files through deleteFile, which makes several
 * deletion attempts in turn.
 */
package pt.iservices.ismedia.helpers.cache

import com.google.gson.Gson

import java.io.File

import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.model.responses.ApiResponse
import pt.iservices.ismedia.ws.model.responses.ConfigurationResponse
import pt.iservices.ismedia.ws.model.responses.MachineUpdatesResponse

import timber.log.Timber

object CacheController {
    private const val CONTENT_CACHE = "contents_cache"
    private const val CONFIG_CACHE = "config_cache"
    private const val UPDATES_CACHE = "updates_cache"

    /**
     * Resolves <name>.json inside the cache folder and creates it empty when absent, so
     * CONFIG_CACHE maps to config_cache.json. An exception from creation propagates into the
     * caller's catch block.
     */
    private fun getCacheFile(requestName: String): File {

        val cacheFile = File(AppFolders.getCacheFolder(), "$requestName.json")
        if (!cacheFile.exists()) {
            cacheFile.createNewFile()
        }
        return cacheFile
    }

    /**
     * Writes the raw configuration JSON without parsing it and replaces any earlier content. A
     * null argument leaves an empty config file, and write errors are only logged.
     */
    fun storeCache(jsonString: String?) {
        try {
            val cache = getCacheFile(CONFIG_CACHE)

            cache.writeText(jsonString ?: "")

        } catch (ex: Exception) {

            Timber.e(ex, ex.localizedMessage)
        }
    }

    /**
     * Maps config_cache.json to ConfigurationResponse. Because getCacheFile creates the file when
     * it is missing, a cache that was never written reaches Gson as empty text. A caught exception
     * falls through to the "not available" warning below, so one failure produces two log entries
     * before null is returned.
     */
    fun getConfigCache(): ConfigurationResponse? {
        try {

            val file = getCacheFile(CONFIG_CACHE)

            if (file.exists()) {

                val jsonString = file.readText()

                return Gson().fromJson(jsonString, ConfigurationResponse::class.java)
            }
        } catch (ex: Exception) {

            // Falls back from the localized message to the plain message, then to a fixed text, so
            // the logged message is never null.
            val exMessage = ex.localizedMessage ?: ex.message
            ?: "Fail to read cache at directory `$CONFIG_CACHE`!"

            Timber.e(ex)

            AppLoggerBridge.log(EventType.CACHE_ERROR, exMessage, ex)
        }

        // Reached both after a caught exception and when the file is absent; only a successful
        // parse returns early.
        Timber.w("Directory `$CONFIG_CACHE` cache not available!")

        AppLoggerBridge.log(
            EventType.CACHE_ERROR,
            "Directory `$CONFIG_CACHE` cache not available!"
        )

        return null
    }

    /**
     * Serializes the content response with Gson and overwrites contents_cache.json. Gson writes a
     * null response as the JSON literal null.
     */
    fun storeCache(serverResponse: ApiResponse?) {
        try {
            val response = Gson().toJson(serverResponse)

            val cacheFile = getCacheFile(CONTENT_CACHE)

            cacheFile.writeText(response)

        } catch (ex: Exception) {

            Timber.e(ex, ex.localizedMessage)
        }
    }

    /**
     * Follows the same read-or-null flow as getConfigCache, against contents_cache.json and
     * ApiResponse.
     */
    fun getAPICache(): ApiResponse? {
        try {
            val cacheFile = getCacheFile(CONTENT_CACHE)

            if (cacheFile.exists()) {

                val response = cacheFile.readText()

                return Gson().fromJson(response, ApiResponse::class.java)
            }
        } catch (ex: Exception) {

            val exMessage =
                ex.localizedMessage ?: ex.message ?: "Fail to read cache at directory `$CONTENT_CACHE`!"

            Timber.e(ex)

            AppLoggerBridge.log(
                logCode = EventType.CACHE_ERROR,
                message = exMessage,
                throwable = ex
            )
        }

        Timber.w("Directory `$CONTENT_CACHE` cache not available!")

        AppLoggerBridge.log(
            logCode = EventType.CACHE_ERROR,
            message = "Directory `$CONTENT_CACHE` cache not available!"
        )

        return null
    }

    /**
     * Clears all three cache files, not only the content one. An exception thrown for one file
     * skips the deletions that come after it.
     */
    fun removeAPICache() {
        try {

            val cacheFile = getCacheFile(CONTENT_CACHE)

            if (cacheFile.exists()) {
                deleteFile(cacheFile)
            }

            val configFile = getCacheFile(CONFIG_CACHE)

            if (configFile.exists()) {
                deleteFile(configFile)
            }

            val updatesFile = getCacheFile(UPDATES_CACHE)

            if (updatesFile.exists()) {
                deleteFile(updatesFile)
            }

        } catch (ex: Exception) {

            val exMessage = ex.localizedMessage ?: ex.message
            ?: "Fail to remove caches directories: [ `$CONTENT_CACHE`; `$CONFIG_CACHE`; `$UPDATES_CACHE` ] "

            Timber.e(ex)

            AppLoggerBridge.log(EventType.CACHE_ERROR, exMessage, ex)
        }
    }

    /**
     * Tries up to three ways to remove a file and checks existence after each one. The first is a
     * plain delete, the second a delete through the canonical path, and the third
     * Context.deleteFile on the bare name, which resolves only inside the app's private files
     * directory. The last step does nothing when mainActivity is null.
     */
    private fun deleteFile(file: File?) {

        if (file == null) {
            return
        }

        try {

            if (file.exists()) {
                file.delete()

                if (file.exists()) {

                    Timber.w("Fail to delete file at: `${file.absolutePath}` ... re-try ...")

                    file.canonicalFile.delete()

                    if (file.exists()) {

                        Timber.w("File at: `${file.absolutePath}` still exists ... try to delete it app context ...")

                        iSMedia.instance.mainActivity?.deleteFile(file.name)
                    }
                }
            }

        } catch (ex: Exception) {

            val exMessage = ex.localizedMessage ?: ex.message
            ?: "Fail to delete file at: `${file.absolutePath}`!"

            Timber.e(ex)

            AppLoggerBridge.log(EventType.CACHE_ERROR, exMessage, ex)
        }
    }

    /**
     * Serializes the updates response with Gson and overwrites updates_cache.json; errors are only
     * logged.
     */
    fun storeUpdatesCache(serverResponse: MachineUpdatesResponse?) {
        try {
            val response = Gson().toJson(serverResponse)

            val cacheFile = getCacheFile(UPDATES_CACHE)

            cacheFile.writeText(response)

        } catch (ex: Exception) {

            Timber.e(ex, ex.localizedMessage)
        }
    }

    /**
     * Reads updates_cache.json explicitly as UTF-8 and follows the same read-or-null flow as
     * getConfigCache.
     */
    fun getUpdatesCache(): MachineUpdatesResponse? {
        try {
            val cacheFile = getCacheFile(UPDATES_CACHE)

            if (cacheFile.exists()) {

                val response = cacheFile.readText(Charsets.UTF_8)

                return Gson().fromJson(response, MachineUpdatesResponse::class.java)
            }
        } catch (ex: Exception) {

            val exMessage = ex.localizedMessage ?: ex.message
            ?: "Fail to read cache at directory `$UPDATES_CACHE`!"

            Timber.e(ex)

            AppLoggerBridge.log(EventType.CACHE_ERROR, exMessage, ex)
        }

        Timber.w("Directory `$UPDATES_CACHE` cache not available!")

        AppLoggerBridge.log(
            EventType.CACHE_ERROR,
            "Directory `$UPDATES_CACHE` cache not available!"
        )

        return null
    }
}
