/*
 * Sends a recovery code as a JSON POST to the portal's signup endpoint and turns the reply into an
 * Access or an ActivationFailure. Status and content type decide the failure kind. Any other
 * exception, including network and JSON errors, becomes Temporary. The connection is disconnected
 * on every path.
 */
package app.m24.connect

import java.io.ByteArrayOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import m24.client.Access
import m24.client.ActivationFailure
import m24.client.EnrollmentApi

import org.json.JSONObject

class PortalApi : EnrollmentApi {
    override fun signup(recoveryCode: String): Access {
        val connection = URL("${PortalEndpoint.ORIGIN}/api/access/signup")
            .openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so any 3xx reply ends as Temporary.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "M24-Android/0.1")
            val body = JSONObject()
                .put("recoveryCode", recoveryCode)
                .put("platform", "android")
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Declares the exact UTF-8 byte count as the Content-Length instead of buffering or
            // chunking the body.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val code = connection.responseCode
            val contentType = connection.contentType.orEmpty().lowercase()
            // Ответ 429 принимается с любым типом содержимого.
            if (code != 429 && !contentType.startsWith("application/json")) {
                // For example, a 403 sent as text/html becomes Temporary here, not Denied, while a
                // 429 sent as text/html goes on to RateLimited.
                throw ActivationFailure.Temporary()
            }
            if (code != 201) {
                throw when (code) {
                    403 -> ActivationFailure.Denied()
                    429 -> ActivationFailure.RateLimited()
                    else -> ActivationFailure.Temporary()
                }
            }
            if (!contentType.startsWith("application/json")) {
                throw ActivationFailure.InvalidResponse()
            }
            // With 4096-byte reads, eight full chunks fill exactly 32,768 bytes, and any further
            // byte throws.
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Тело ответа ограничено 32 КиБ.
                    if (output.size() + count > 32_768) throw ActivationFailure.InvalidResponse()
                    output.write(chunk, 0, count)
                }
                output.toString("UTF-8")
            }
            // A missing field or malformed JSON throws JSONException, which the generic catch
            // turns into Temporary.
            val json = JSONObject(bytes)
            return Access(
                deviceId = json.getString("device_id"),
                profile = json.getString("profile"),
                expiresAt = json.getLong("expires_at"),
            )
        } catch (error: ActivationFailure) {
            // Rethrown unchanged so the generic catch below does not turn Denied or RateLimited
            // into Temporary.
            throw error
        } catch (error: Exception) {
            throw ActivationFailure.Temporary()
        } finally {
            connection.disconnect()
        }
    }
}
