/*
 * Talks to the portal's JSON API over HTTPS for pairing, Google-based recovery, Google account
 * linking and access refresh, and checks the shape of each reply before returning Access,
 * RecoveryGrant or LinkSession values. Every call goes through request, which sends an optional
 * JSON body and session cookie, parses only 200 JSON replies, and turns other statuses and
 * unexpected exceptions into ActivationFailure kinds or LinkReauthRequired. Flows that need an
 * account session first log in with the recovery code and keep exactly one m24_session cookie.
 * They then end that session with a best-effort DELETE /api/account.
 */
package app.m24.connect

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import m24.client.Access
import m24.client.AccountApi
import m24.client.ActivationFailure
import m24.client.PairingApi
import m24.client.RecoveryApi
import m24.client.RecoveryDevice
import m24.client.RecoveryGrant
import m24.client.readBounded
import org.json.JSONObject

/** TLS-only HTTP adapter; it never logs ordinary request bodies or responses. */
internal class PortalAccountApi : AccountApi, RecoveryApi, PairingApi {
    /**
     * Returns null when the server reports approved, and otherwise a 12-character uppercase hex
     * code when the status is pending. Any other status, or a code such as lowercase
     * "a1b2c3d4e5f6", raises InvalidResponse.
     */
    override fun startPairing(recovery: String): String? {
        val body = JSONObject().put("recoveryCode", recovery)
        val reply = request("/api/pairing/start", "POST", body).json
        if (reply.optString("status") == "approved") return null
        val code = reply.optString("code")
        if (reply.optString("status") != "pending" || !Regex("[A-F0-9]{12}").matches(code)) {
            throw ActivationFailure.InvalidResponse()
        }
        return code
    }

    /**
     * Returns null while the pairing is pending. On approved it builds Access and then validates
     * it in also, so a bad deviceId, a negative expiresAt or a profile over 16,384 characters
     * throws after construction.
     */
    override fun pairingStatus(recovery: String): Access? {
        val reply = request("/api/pairing/status", "POST", JSONObject().put("recoveryCode", recovery)).json
        if (reply.optString("status") == "pending") return null
        if (reply.optString("status") != "approved") throw ActivationFailure.InvalidResponse()
        return Access(
            reply.getString("deviceId"),
            reply.getString("profile"),
            reply.getLong("expiresAt"),
        ).also {
            if (!Regex("[a-fA-F0-9-]{20,64}").matches(it.deviceId) ||
                it.expiresAt < 0 ||
                it.profile.length > 16_384
            ) throw ActivationFailure.InvalidResponse()
        }
    }

    override fun cancelPairing(recovery: String) {
        val reply = request("/api/pairing/cancel", "POST", JSONObject().put("recoveryCode", recovery)).json
        // A reply without canceled, or with canceled false, counts as failure because optBoolean
        // defaults to false.
        if (!reply.optBoolean("canceled")) throw ActivationFailure.InvalidResponse()
    }

    override fun challenge(recovery: String): String {
        val reply = request("/api/account/google/recovery/challenge", "POST",
            JSONObject().put("recoveryCode", recovery)).json
        val nonce = reply.getString("nonce")
        // The nonce must be exactly 43 characters from the URL-safe alphabet, with no padding.
        if (!Regex("[A-Za-z0-9_-]{43}").matches(nonce)) throw ActivationFailure.InvalidResponse()
        return nonce
    }

    override fun authorize(recovery: String, nonce: String, token: String): RecoveryGrant {
        // The token length is checked before any network call, so a token outside 20..10,000
        // characters is never sent.
        if (token.length !in 20..10_000) throw ActivationFailure.InvalidResponse()
        val reply = request("/api/account/google/recovery/authorize", "POST",
            JSONObject().put("recoveryCode", recovery).put("nonce", nonce).put("idToken", token)).json
        val ticket = reply.getString("ticket")
        if (!Regex("[A-Za-z0-9_-]{43}").matches(ticket)) throw ActivationFailure.InvalidResponse()
        val rows = reply.getJSONArray("devices")
        // More than 7 devices rejects the whole grant, and so does a single malformed row in the
        // loop below.
        if (rows.length() > 7) throw ActivationFailure.InvalidResponse()
        val devices = ArrayList<RecoveryDevice>(rows.length())
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            val id = item.getString("id")
            val name = item.getString("name")
            if (!Regex("[a-fA-F0-9-]{20,64}").matches(id) || name.length > 64) {
                throw ActivationFailure.InvalidResponse()
            }
            devices.add(RecoveryDevice(id, name))
        }
        return RecoveryGrant(ticket, devices)
    }

    override fun replace(recovery: String, ticket: String, oldDeviceId: String): Access {
        val reply = request("/api/account/google/recovery/replace", "POST", JSONObject()
            .put("recoveryCode", recovery)
            .put("ticket", ticket)
            .put("oldDeviceId", oldDeviceId)
            .put("confirmed", true)).json
        return Access(
            reply.getString("deviceId"),
            reply.getString("profile"),
            reply.getLong("expiresAt"),
        )
    }

    fun beginGoogleLink(recovery: String): LinkSession {
        // Each Set-Cookie value is cut at its first ';' so only name=value remains. Exactly one
        // must match m24_session with a 20–768 character value. Zero or two matches both make
        // singleOrNull return null, which raises InvalidResponse.
        val cookie = request("/api/account/login", "POST", JSONObject().put("recoveryCode", recovery))
            .cookies
            .map { it.substringBefore(';').trim() }
            .singleOrNull { Regex("m24_session=[A-Za-z0-9_%.-]{20,768}").matches(it) }
            ?: throw ActivationFailure.InvalidResponse()
        // If fetching the nonce fails, the new session is logged out before the original
        // exception, including LinkReauthRequired, is rethrown. runCatching keeps a failing logout
        // from replacing that exception.
        return try {
            val reply = request("/api/account/google/challenge", "POST", JSONObject(), cookie).json
            val nonce = reply.getString("nonce")
            if (!Regex("[A-Za-z0-9_-]{43}").matches(nonce)) throw ActivationFailure.InvalidResponse()
            LinkSession(cookie, nonce)
        } catch (e: Exception) {
            runCatching { request("/api/account", "DELETE", cookie = cookie) }
            throw e
        }
    }

    /**
     * Posts the nonce from beginGoogleLink with that session's cookie. It does not end the
     * session, so callers still need closeGoogleLink afterwards.
     */
    fun finishGoogleLink(session: LinkSession, token: String) {
        if (token.length !in 20..10_000) throw ActivationFailure.InvalidResponse()
        if (!request("/api/account/google/link", "POST", JSONObject()
                .put("nonce", session.nonce)
                .put("idToken", token), session.cookie).json.optBoolean("linked")
        ) throw ActivationFailure.InvalidResponse()
    }

    fun closeGoogleLink(session: LinkSession) {
        // Best effort: any failure of the logout request is discarded.
        runCatching { request("/api/account", "DELETE", cookie = session.cookie) }
    }

    internal class LinkSession(val cookie: String, val nonce: String) {
        /**
         * Redacted so that logging or string-formatting a session never prints the cookie or
         * nonce.
         */
        override fun toString(): String = "LinkSession(redacted)"
    }

    /**
     * Logs in, then confirms that deviceId is listed on the account and that the subscription is
     * active. Otherwise it raises Denied before the profile is fetched.
     */
    override fun refresh(recovery: String, deviceId: String): Access {
        val cookie = request("/api/account/login", "POST", JSONObject().put("recoveryCode", recovery))
            .cookies
            .map { it.substringBefore(';').trim() }
            .singleOrNull { Regex("m24_session=[A-Za-z0-9_%.-]{20,768}").matches(it) }
            ?: throw ActivationFailure.InvalidResponse()
        try {
            val account = request("/api/account", "GET", cookie = cookie).json
            val subscription = account.optJSONObject("subscription")
            val devices = account.getJSONArray("devices")
            val authorised = (0 until devices.length()).any {
                devices.getJSONObject(it).getString("id") == deviceId
            }
            if (!authorised || subscription == null || !subscription.optBoolean("active")) {
                throw ActivationFailure.Denied()
            }
            // A negative expires_at raises InvalidResponse. A missing one throws from getLong.
            val expiresAt = subscription.getLong("expires_at").takeIf { it >= 0 }
                ?: throw ActivationFailure.InvalidResponse()
            val profile = request("/api/account/profile", "POST",
                JSONObject().put("deviceId", deviceId), cookie).json.getString("profile")
            return Access(deviceId, profile, expiresAt)
        } finally {
            // Runs on both return and throw, so the session opened by the login above is always
            // asked to close. runCatching keeps the returned Access or the original exception
            // intact.
            runCatching { request("/api/account", "DELETE", cookie = cookie) }
        }
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        cookie: String? = null,
    ): Reply {
        val connection = URL(PortalEndpoint.ORIGIN + path).openConnection() as HttpsURLConnection
        return try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx reply falls to the else branch and becomes
            // Temporary.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "M24-Android/0.4")
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                val encoded = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode sends the exact byte count of the UTF-8 body, not its
                // character count.
                connection.setFixedLengthStreamingMode(encoded.size)
                connection.outputStream.use { it.write(encoded) }
            }
            // Reading responseCode sends the request and waits for the reply, within the 10 s
            // connect and 15 s read timeouts.
            val status = connection.responseCode
            // A non-JSON content type on any status except 429 becomes Temporary before the status
            // is examined. For example, an HTML 403 reports Temporary, not Denied. A 429 is exempt
            // so rate limiting is reported even without a JSON body.
            if (status != 429 && !connection.contentType.orEmpty().lowercase()
                    .startsWith("application/json")
            ) throw ActivationFailure.Temporary()
            when (status) {
                200 -> {
                    if (!connection.contentType.orEmpty().lowercase()
                            .startsWith("application/json")
                    ) throw ActivationFailure.InvalidResponse()
                    // The body is read through readBounded with a 65,536-byte limit and decoded as
                    // UTF-8 before parsing.
                    val json = connection.inputStream.use {
                        JSONObject(String(it.readBounded(65_536), Charsets.UTF_8))
                    }
                    // Collects the values of every header whose name is set-cookie in any letter
                    // case, so the login callers can pick the session cookie.
                    return Reply(json, connection.headerFields
                        .filterKeys { it.equals("set-cookie", ignoreCase = true) }
                        .values.flatten())
                }
                401, 403 -> {
                    // Only a 403 on the two link paths reads the error body, limited to 4096
                    // bytes. A missing stream, bad JSON or any read error yields null, and the
                    // call then ends as Denied.
                    if (status == 403 && path in setOf(
                            "/api/account/google/challenge", "/api/account/google/link")
                    ) {
                        val error = runCatching {
                            connection.errorStream?.use {
                                JSONObject(String(it.readBounded(4096), Charsets.UTF_8))
                                    .optString("error")
                            }
                        }.getOrNull()
                        if (GoogleLinkResponse.requiresReauth(status, path, error)) {
                            throw LinkReauthRequired()
                        }
                    }
                    throw ActivationFailure.Denied()
                }
                429 -> throw ActivationFailure.RateLimited()
                else -> throw ActivationFailure.Temporary()
            }
        } catch (e: ActivationFailure) {
            throw e
        } catch (e: LinkReauthRequired) {
            throw e
        } catch (e: Exception) {
            throw ActivationFailure.Temporary()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Not an ActivationFailure, so callers of the link methods must catch it separately.
     */
    internal class LinkReauthRequired : Exception()

    private class Reply(val json: JSONObject, val cookies: List<String>)
}

/**
 * request checks the same status and path before reading the error body, so the conditions here
 * and there must change together.
 */
internal object GoogleLinkResponse {
    /** Only a 403 on the two Google link paths whose error is "reauth_required" asks to sign in again. */
    fun requiresReauth(status: Int, path: String, error: String?): Boolean =
        status == 403 && path in setOf("/api/account/google/challenge", "/api/account/google/link") &&
            error == "reauth_required"
}
