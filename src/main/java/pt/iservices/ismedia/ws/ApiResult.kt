/*
 * Turns a Retrofit Response into Success or Error. A 2xx response becomes Success with a body that
 * may be null. Any other status becomes Error with its message, code and error body. An exception
 * while reading gives Error with code -1.
 */
package pt.iservices.ismedia.ws

import okhttp3.ResponseBody
import retrofit2.Response

sealed class ApiResult<out T> {
    data class Success<out T>(val isSuccessful: Boolean, val data: T? = null) : ApiResult<T>()
    data class Error(val message: String, val code: Int, val errorBody: ResponseBody? = null) : ApiResult<Nothing>()

    companion object {
        fun <T> from(response: Response<T>): ApiResult<T> {
            return try {
                if (response.isSuccessful) {
                    Success(response.isSuccessful, response.body())
                } else {
                    Error(response.message(), response.code(), response.errorBody())
                }
            } catch (e: Exception) {
                Error(e.localizedMessage ?: "Unknown error", -1)
            }
        }
    }
}
