/*
 * Gson model of an acknowledgement reply, holding a status, a message and the server time as
 * nullable strings that default to empty.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AcknowledgeResponse(
    @Expose
    @SerializedName("status")
    var status: String? = "",

    @Expose
    @SerializedName("statusMessage")
    var statusMessage: String? = "",

    @Expose
    @SerializedName("serverTime")
    var serverTime: String? = ""
)
