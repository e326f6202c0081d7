/*
 * Maps command codes received as strings to these constants and back, matching without regard to
 * case, with UNKNOWN as the fallback.
 */
package pt.iservices.ismedia.helpers.enum_

enum class CommandCode {
    SET_WALLPAPER,
    CAPTURE_SCREENSHOT,
    FORCE_APPLICATION_APK_UPDATE,
    REBOOT_DEVICE,
    FORCE_UPDATE,
    RESTART_PLAYBACK,
    DELETE_CACHE_AND_RESTART_PLAYER,
    DELETE_UNUSED_CACHE,
    QUICK_UPDATES,
    RESTART_APP,
    UNKNOWN;

    companion object {
        /**
         * Null, empty or unmatched input yields UNKNOWN; for example "Reboot_Device" lowercases to
         * "reboot_device" and matches REBOOT_DEVICE.
         */
        fun toEnum(code: String?): CommandCode {
            val value = code ?: ""
            if (value.isEmpty()) return UNKNOWN
            return values().firstOrNull { enum ->
                enum.name.lowercase() == value.lowercase()
            } ?: UNKNOWN
        }

        fun toValue(code: CommandCode): String {
            return code.name.lowercase()
        }
    }
}
