/*
 * Lists the command keys the app recognises, each paired with a lowercase wire value, with UNKNOWN
 * as the fallback.
 */
package pt.iservices.ismedia.helpers.command

import timber.log.Timber

enum class CommandCode(val value: String) {
    GET_LOGS(value = "get_logs"),
    IDENTIFY(value = "identify"),
    SET_WALLPAPER(value = "set_wallpaper"),
    CAPTURE_SCREENSHOT(value = "capture_screenshot"),
    FORCE_APPLICATION_APK_UPDATE(value = "force_application_apk_update"),
    REBOOT_DEVICE(value = "reboot_device"),
    FORCE_UPDATE(value = "force_update"),
    RESTART_PLAYBACK(value = "restart_playback"),
    DELETE_UNUSED_CACHE(value = "delete_unused_cache"),
    DELETE_CACHE_AND_RESTART_PLAYER(value = "delete_cache_and_restart_player"),
    QUICK_UPDATES(value = "quick_updates"),
    RESTART_APP(value = "restart_app"),
    UNKNOWN(value = "");

    companion object {

        /**
         * Matches the key against the constant name, not its value, ignoring case. "get_logs" and
         * "GET_LOGS" both give GET_LOGS, while a null or unmatched key gives UNKNOWN.
         */
        fun toEnum(key:String?): CommandCode {

            try {
                return CommandCode.entries.firstOrNull {
                         it.name.equals(key, true)
                    } ?: UNKNOWN

            } catch(ex:Exception) {
                Timber.e(ex, ex.localizedMessage)
            }

            return CommandCode.UNKNOWN
        }
    }

    val isKnown get() = this != UNKNOWN

    /**
     * Prints the lowercase value rather than the constant name, so string templates render the
     * wire key.
     */
    override fun toString() = this.value
}
