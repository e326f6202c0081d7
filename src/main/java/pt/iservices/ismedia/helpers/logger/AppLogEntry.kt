package pt.iservices.ismedia.helpers.logger

import com.google.gson.annotations.SerializedName

/**
 * Modelo interno de dados para telemetria.
 */
data class AppLogEntry(
    // Aceita também "loggedAt" e "date"
    @SerializedName(value = "logDate", alternate = ["loggedAt", "date"])
    val loggedAt: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("stackTrace")
    val stackTrace : String? = null,
    // Aceita também "logCode", "code" e "log_type"
    @SerializedName(value = "type", alternate = ["logCode", "code", "log_type"])
    val logCode: String,
)
