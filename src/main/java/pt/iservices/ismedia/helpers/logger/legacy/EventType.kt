/*
 * Lists the legacy event categories, each with a lowercase string value that toString returns in
 * place of the constant name. isLoggable is the filter that AppLoggerBridge.log checks first:
 * events outside its list are dropped before anything is forwarded. Events that pass are sent to
 * AppLogger under the constant's name, not its value.
 */
package pt.iservices.ismedia.helpers.logger.legacy

/**
 * Each value is the constant name in lowercase snake_case, for example PLAYING_MEDIA to
 * "playing_media".
 */
enum class EventType(val value: String) {
    INFORMATION("information"),
    PLAYING_MEDIA("playing_media"),
    NOT_ENOUGH_SPACE("not_enough_space"),
    UNKNOWN_MEDIA_TYPE("unknown_media_type"),
    FILE_NOT_AVAILABLE("file_not_available"),
    FILE_ERROR("file_error"),
    RECONNECTED("reconnected"),
    NO_CONNECTION("no_connection"),
    SERVER_REACHABLE("server_reachable"),
    SERVER_NOT_REACHABLE("server_not_reachable"),
    DOWNLOADING("downloading"),
    DOWNLOAD_COMPLETE("download_complete"),
    DOWNLOAD_ERROR("download_error"),
    CHANNEL_INFO("channel_info"),
    CONTENT_READY("content_ready"),
    STOP_CHANNEL("stop_channel"),
    CONTENT_UPDATE("content_update"),
    READY_TO_DOWNLOAD_CHANNELS("ready_to_download_channels"),
    NO_CONTENT("no_content"),
    UPDATE_SERVICE("update_service"),
    API_FAILURE("api_failure"),
    API_INVALID_RESPONSE("api_invalid_response"),
    COMMANDS_AVAILABLE("commands_available"),
    COMMAND_EXECUTED("command_executed"),
    COMMAND_FAILED("command_failed"),
    COMMAND_ERROR("command_error"),
    ROOT_AVAILABLE("root_available"),
    ROOT_NOT_AVAILABLE("root_not_available"),
    MEDIA_FRAGMENT_ERROR("media_fragment_error"),
    LISTENER_ERROR("listener_error"),
    DIALOG_ERROR("dialog_error"),
    INVALID_TIME("invalid_time"),
    MEDIA_UPDATE_ERROR("media_update_error"),
    CACHE_ERROR("cache_error"),
    VIDEO_ERROR("video_error"),
    MEDIA_PLAYER_ERROR("media_player_error"),
    YOUTUBE_ERROR("youtube_error"),
    YOUTUBE_PLAYER_ERROR("youtube_player_error"),
    IMAGE_ERROR("image_error"),
    WEB_ERROR("web_error"),
    WEB_IMAGE_ERROR("web_image_error"),
    ON_STOP_DISPLAYING_ERROR("on_stop_displaying_error"),
    CRITICAL_CRASH("critical_crash");

    /**
     * String templates and concatenation print the value, such as "no_content". The name property
     * and valueOf still use the uppercase constant.
     */
    override fun toString(): String = value

    /**
     * Allow-list of 25 constants, mostly errors plus NO_CONNECTION and NO_CONTENT. INFORMATION,
     * DOWNLOADING and the other status events return false. A newly added constant also returns
     * false unless it is listed here.
     */
    fun isLoggable(): Boolean = this in listOf(
        CRITICAL_CRASH,
        API_INVALID_RESPONSE,
        API_FAILURE,
        COMMAND_ERROR,
        COMMAND_FAILED,
        DOWNLOAD_ERROR,
        NOT_ENOUGH_SPACE,
        FILE_ERROR,
        IMAGE_ERROR,
        WEB_ERROR,
        WEB_IMAGE_ERROR,
        CACHE_ERROR,
        FILE_NOT_AVAILABLE,
        MEDIA_FRAGMENT_ERROR,
        ROOT_NOT_AVAILABLE,
        YOUTUBE_ERROR,
        YOUTUBE_PLAYER_ERROR,
        DIALOG_ERROR,
        ON_STOP_DISPLAYING_ERROR,
        LISTENER_ERROR,
        VIDEO_ERROR,
        MEDIA_PLAYER_ERROR,
        MEDIA_UPDATE_ERROR,
        NO_CONNECTION,
        NO_CONTENT
    )
}
