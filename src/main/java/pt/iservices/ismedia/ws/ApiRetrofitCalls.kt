/*
 * Declares the POST endpoints the player calls, each relative to the Retrofit base URL and sending
 * a JSON body plus a header map. Most headers default to ApiUtils.getHeaders(), which is evaluated
 * anew on each call. Device-info bodies default to a fresh RequestInfo or Info. Methods that
 * return Call do nothing until the caller executes or enqueues them, while the suspend methods run
 * inside a coroutine and return the Response directly.
 */
package pt.iservices.ismedia.ws

import pt.iservices.ismedia.helpers.logger.DeviceLogs
import pt.iservices.ismedia.ws.model.CommandAcknowledgement
import pt.iservices.ismedia.ws.model.Info
import pt.iservices.ismedia.ws.model.RequestInfo
import pt.iservices.ismedia.ws.model.responses.AcknowledgeResponse
import pt.iservices.ismedia.ws.model.responses.ApiResponse
import pt.iservices.ismedia.ws.model.responses.ConfigurationResponse
import pt.iservices.ismedia.ws.model.responses.LogResponse
import pt.iservices.ismedia.ws.model.responses.MachineUpdatesResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface ApiRetrofitCalls {
    @POST("player/get_configuration.php")
    fun getContentConfiguration(
        @HeaderMap headers: Map<String, String?> = ApiUtils.getHeaders(),
        @Body deviceInfo: RequestInfo = RequestInfo()
    ): Call<ConfigurationResponse>

    @POST("content/get_media.php")
    fun getMachineChannels(
        @HeaderMap headers: Map<String, String?> = ApiUtils.getHeaders(),
        @Body deviceInfo: Info? = Info()
    ): Call<ApiResponse>

    /**
     * Both this method and sendLogs post to send_log.php. This one returns a Call, whereas
     * sendLogs suspends and takes its headers without a default.
     */
    @POST("player/send_log.php")
    fun sendLogEvents(
        @Body events: DeviceLogs,
        @HeaderMap headers: Map<String, String?> = ApiUtils.getHeaders()
    ): Call<LogResponse?>?

    @POST("player/send_command_ack.php")
    suspend fun commandAck(
        @Body commandAck: CommandAcknowledgement,
        @HeaderMap headers: Map<String, String> = ApiUtils.getHeaders()
    ): Response<AcknowledgeResponse?>

    @POST("player/send_log.php")
    suspend fun sendLogs(
        @Body events: DeviceLogs,
        @HeaderMap headers: Map<String, String>
    ): Response<LogResponse?>

    @POST("player/get_machine_updates.php")
    fun getMachineUpdates(
        @HeaderMap headers: Map<String, String?> = ApiUtils.getHeaders(),
        @Body deviceInfo: RequestInfo = RequestInfo()
    ): Call<MachineUpdatesResponse>
}
