/*
 * Performs one HTTPS exchange with the account portal and returns the status, the parsed JSON body
 * and the Set-Cookie values. A reply not declared as JSON, or any other failure, surfaces as
 * AccountFailure("unavailable"). The connection is disconnected on every path.
 */
package app.m24.connect

import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import m24.client.readBounded
import org.json.JSONObject

class SecureAccountTransport : AccountTransport {
    override fun exchange(path: String, method: String, body: JSONObject?, cookie: String?, origin: Boolean): HttpReply {
        val conn = URL(PortalEndpoint.ORIGIN + path).openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = method
            // Redirects are not followed, so a 3xx reply goes through the same content-type check
            // as any other reply.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "M24-Android/0.35.0-alpha")
            if (origin) conn.setRequestProperty("Origin", "")
            cookie?.let { conn.setRequestProperty("Cookie", it) }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            val type = conn.contentType.orEmpty().lowercase(Locale.ROOT)
            if (!type.startsWith("application/json")) throw AccountFailure("unavailable")
            // Error statuses are read from the error stream, and a null stream yields an empty
            // object.
            val payload = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.use { JSONObject(String(it.readBounded(65_536), Charsets.UTF_8)) } ?: JSONObject()
            // Header names are matched case-insensitively, and the null key of the status line
            // never matches.
            val cookies = conn.headerFields.filterKeys { it.equals("set-cookie", true) }.values.flatten()
            return HttpReply(status, payload, cookies)
        } catch (failure: AccountFailure) {
            throw failure
        } catch (e: Exception) {
            // Any other I/O or parsing problem is reported as an unavailable service.
            throw AccountFailure("unavailable")
        } finally {
            conn.disconnect()
        }
    }
}
