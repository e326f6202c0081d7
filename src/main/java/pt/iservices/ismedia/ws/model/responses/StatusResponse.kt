/*
 * Gson model of a minimal reply with only a status and a status message.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.SerializedName

class StatusResponse(

    @SerializedName("status")
    var status: String? = "",

    @SerializedName("statusMessage")
    var statusMessage: String? = ""
)
