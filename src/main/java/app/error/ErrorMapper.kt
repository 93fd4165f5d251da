/*
 * Turns failures into ErrorData. toErrorData classifies a thrown exception by its type.
 * parseErrorBody decodes a server error body and falls back to fixed text when decoding fails.
 */
package app.error

import com.selvario.models.ErrorData
import com.selvario.models.ErrorWrapper
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ErrorMapper {
    /**
     * Unknown keys are ignored and mistyped values are coerced to defaults, so partial bodies
     * still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Branches are checked top to bottom; for example, a ClientRequestException with status 404
     * gives "Request error: 404".
     */
    fun toErrorData(e: Exception): ErrorData = when (e) {
        is ClientRequestException -> ErrorData("Request Failed", "Request error: ${e.response.status.value}")
        is ServerResponseException -> ErrorData("Server Error", "Server error: ${e.response.status.value}")
        is SerializationException -> ErrorData("Parsing Error", "Unable to process server response.")
        is IOException -> ErrorData("Network Error", "Please check your internet connection.")
        else -> ErrorData("Error", e.message ?: "An unexpected error occurred.")
    }

    fun parseErrorBody(bodyString: String): ErrorData = try {
        val wrapper = json.decodeFromString<ErrorWrapper>(bodyString)
        ErrorData(
            wrapper.title ?: "Error",
            wrapper.message ?: "An unknown error occurred.",
            wrapper.data
        )
    } catch (e: Exception) {
        ErrorData("Error", "Unable to process error response.", null)
    }
}
