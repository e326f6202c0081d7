/*
 * Gson model of a machine update reply: status fields, a hasUpdates flag, optional channel and
 * command lists, a wallpaper URL, and an orientation with its change time.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.SerializedName
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.Command

class MachineUpdatesResponse(
    @SerializedName("status")
    val status: String = "",

    @SerializedName("statusMessage")
    val statusMessage: String = "",

    @SerializedName("updatedAt")
    val updatedAt: String = "",

    @SerializedName("serverTime")
    val serverTime: Long = 0,



    @SerializedName("hasUpdates")
    val hasUpdates: Boolean = false,

    @SerializedName("channels")
    val channels: List<Channel>? = null,

    @SerializedName("commands")
    val commands: List<Command>? = null,

    @SerializedName("wallpaper_url")
    val wallpaper_url: String? = null,

    @SerializedName("orientation")
    val orientation: String? = null,

    @SerializedName("orientationChangedAt") val orientationChangedAt: Long?
)
