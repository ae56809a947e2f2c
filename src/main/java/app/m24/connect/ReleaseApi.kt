/*
 * Fetches release metadata over HTTPS and validates it into an AndroidRelease. latest sends one
 * GET without following redirects, using 10-second timeouts, reads at most 4096 bytes of JSON and
 * hands it to parse. parse requires every field and checks the download address, version and hash
 * formats, and the size, before building the result.
 */
package app.m24.connect

import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import m24.client.readBounded
import org.json.JSONObject

object ReleaseApi {
    fun parse(json: JSONObject): AndroidRelease {
        val version = json.getString("version")
        val versionCode = json.getInt("versionCode")
        val url = json.getString("url")
        val sha256 = json.getString("sha256")
        val size = json.getLong("size")
        val address = URI(url)
        // The url must be plain https on a fixed host with the default port and no user info,
        // query or fragment, and its path must end in the same versionCode. For example,
        // versionCode 42 needs /download/android/42. The size is capped at 150000000 bytes.
        require(versionCode in 1..1000000 && version.matches(Regex("")) &&
            address.scheme == "https" && address.host == URI("").host &&
            address.port == -1 && address.rawUserInfo == null &&
            address.rawQuery == null && address.rawFragment == null &&
            address.path == "/download/android/$versionCode" &&
            sha256.matches(Regex("")) && size in 1L..150000000L)
        return AndroidRelease(version, versionCode, url, sha256, size)
    }

    fun latest(): AndroidRelease {
        val connection = (URL("https://release.example/api/android/release")
            .openConnection() as HttpsURLConnection)
        try {
            // A 3xx response is not followed, so it fails the responseCode check.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            check(connection.responseCode == 200)
            check(connection.contentType.orEmpty().startsWith("application/json"))
            val body = connection.inputStream.use { stream ->
                JSONObject(stream.readBounded(4096).toString(Charsets.UTF_8))
            }
            return parse(body)
        } finally {
            // Runs after failed checks too, releasing the connection on every exit path.
            connection.disconnect()
        }
    }
}
