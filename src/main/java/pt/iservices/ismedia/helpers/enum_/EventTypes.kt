/*
 * Lists the event kinds passed to the logger and to CHeaderViewHolder.updateErrorIcons, each
 * constant paired with a lowercase string given to the constructor.
 */
package pt.iservices.ismedia.helpers.enum_

@Suppress("LocalVariableName")
enum class EventTypes(type: String) {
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
    /**
     * CONTENT_READY and READY_TO_DOWNLOAD_CHANNELS make updateErrorIcons hide every issue icon,
     * clearing errors shown earlier.
     */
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
    /**
     * From here down, updateErrorIcons only logs MEDIA_FRAGMENT_ERROR, LISTENER_ERROR,
     * DIALOG_ERROR and YOUTUBE_PLAYER_ERROR, while each of the other types also switches on an
     * issue icon.
     */
    MEDIA_FRAGMENT_ERROR("media_fragment_error"),
    LISTENER_ERROR("listener_error"),
    DIALOG_ERROR("dialog_error"),
    INVALID_TIME("invalid_time"),
    MEDIA_UPDATE_ERROR("media_update_error"),
    CACHE_ERROR("web_error"),
    VIDEO_ERROR("video_error"),
    MEDIA_PLAYER_ERROR("media_player_error"),
    YOUTUBE_ERROR("youtube_error"),
    YOUTUBE_PLAYER_ERROR("youtube_player_error"),
    IMAGE_ERROR("image_error"),
    WEB_ERROR("web_error"),
    WEB_IMAGE_ERROR("web_image_error"),
    ON_STOP_DISPLAYING_ERROR("on_stop_displaying_error"),
    CRITICAL_CRASH("critical_crash")
}
