/*
 * Wraps a JSON account API. Each public method builds a request body, sends it through request,
 * and checks the reply before returning. request keeps a cookie jar shared by every call: it sends
 * the stored cookies, stores or drops only two named cookies whose values must match fixed
 * patterns, and turns non-2xx statuses into AccountFailure codes. signedIn only reports whether
 * the session cookie is held, and challenge, complete, loginDevice and close depend on it.
 * parseAccount turns the account JSON into an AccountSnapshot, clamping or nulling values that are
 * out of range.
 */
package app.m24.connect

import org.json.JSONException
import org.json.JSONObject

class EmailAccountApi(
    private val transport: AccountTransport = SecureAccountTransport()
) {
    /**
     * Holds at most m24_session and m24_email_login, and keeps them in the order they were first
     * stored, so the Cookie value lists them in that order.
     */
    private val cookies = linkedMapOf<String, String>()
    val signedIn: Boolean
        get() = cookies.containsKey("m24_session")

    private fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        sameOrigin: Boolean = true
    ): JSONObject {
        val response = transport.exchange(
            path,
            method,
            body,
            cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }.ifEmpty { null },
            sameOrigin
        )
        // Cookies are handled before the status check, so an error reply can still set or clear
        // them.
        response.cookies.forEach { header ->
            val pair = header.substringBefore(';').trim()
            val name = pair.substringBefore('=')
            // A header with no '=' gets an empty value, and the check below treats that as a
            // deletion.
            val value = pair.substringAfter('=', "")
            // Cookies with any other name are ignored without error.
            if (name !in setOf("m24_session", "m24_email_login")) return@forEach
            // An empty value or a Max-Age=0 attribute, in any letter case, removes the stored
            // cookie instead of storing it.
            if (value.isEmpty() || header.contains(
                    Regex("""(?i)(?:^|;)\s*max-age=0(?:;|$)""")
                )
            ) {
                cookies.remove(name)
                return@forEach
            }
            // An accepted name with a value that does not match its pattern fails the whole call,
            // even on a 2xx status.
            val valid = (name == "m24_session" && "m24s_[A-Za-z0-9_-]{43}".toRegex()
                .matches(value)) || (name == "m24_email_login" && validEmailProofCookie(value))
            if (!valid) throw AccountFailure("invalid_response")
            cookies[name] = value
        }
        if (response.status !in 200..299) {
            // After a 401 the session cookie is gone, so signedIn becomes false.
            if (response.status == 401) cookies.remove("m24_session")
            val code = response.json.optString("error")
            throw AccountFailure(
                when (response.status) {
                    429 -> "rate_limited"
                    else -> code.takeIf {
                        it in setOf(
                            "invalid_code", "invalid_email", "reauth_required",
                            "email_not_linked", "email_link_conflict",
                            "signup_unavailable", "email_unavailable",
                            "pairing_unavailable", "billing_unavailable",
                            "payment_check_unavailable"
                        )
                    } ?: if (response.status == 401) "session_expired" else "unavailable"
                }
            )
        }
        return response.json
    }

    fun loginDevice(secret: String) {
        // A malformed secret throws IllegalStateException from check, not AccountFailure.
        check(secret.matches("m24r_[a-f0-9]{64}".toRegex()))
        request(
            "/api/account/login", "POST",
            JSONObject().put("recoveryCode", secret), false
        )
        // A 2xx reply that did not set a valid session cookie still counts as a failure.
        if (!signedIn) throw AccountFailure("invalid_response")
    }

    fun challenge(email: String, purpose: String): EmailChallenge {
        require(purpose in setOf("login", "signup", "link"))
        // Fails locally, with no network call, when there is no session to link to.
        if (purpose == "link" && !signedIn) throw AccountFailure("reauth_required")
        val body = JSONObject()
            .put("action", "challenge")
            .put("email", email)
            .put("purpose", purpose)
        if (purpose == "signup") body.put("platform", "android")
        val json = request("/api/account/email", "POST", body)
        val nonce = json.getString("nonce")
        // The reply must also have set the email proof cookie, which complete will send back.
        if (!nonce.matches("[A-Za-z0-9_-]{43}".toRegex()) ||
            "m24_email_login" !in cookies
        ) throw AccountFailure("invalid_response")
        // Clamps the server's values. expiresIn is kept within 1..300 and retryAfter within
        // 60..300, so a retryAfter of 5 becomes 60 and 900 becomes 300.
        return EmailChallenge(
            nonce,
            json.getInt("expiresIn").coerceIn(1, 300),
            json.getInt("retryAfter").coerceIn(60, 300)
        )
    }

    fun complete(challenge: EmailChallenge, code: String): Boolean {
        require(code.matches("[0-9]{6}".toRegex()))
        val json = request(
            "/api/account/email", "POST",
            JSONObject()
                .put("action", "complete")
                .put("nonce", challenge.nonce)
                .put("code", code)
        )
        // When the reply has linked set, the call returns false before ok or signedIn is checked.
        if (json.optBoolean("linked")) return false
        if (!json.optBoolean("ok") || !signedIn) {
            throw AccountFailure("invalid_response")
        }
        // Returns true only when the reply reports created. A missing flag gives false.
        return json.optBoolean("created")
    }

    fun account(): AccountSnapshot = parseAccount(request("/api/account"))

    @Throws(AccountFailure::class, JSONException::class)
    fun checkout(
        key: String,
        expectedAmountMinor: Long
    ): PaymentCheckout {
        require(validPaymentId(key))
        return PaymentCheckout.parse(
            request(
                "/api/billing/checkout", "POST",
                JSONObject().put("idempotencyKey", key)
            ),
            expectedAmountMinor,
            true
        )
    }

    fun recheckPayment(
        id: String,
        expectedAmountMinor: Long
    ): PaymentCheckout {
        require(validPaymentId(id))
        val checkout = PaymentCheckout.parse(
            request(
                "/api/billing/recheck", "POST",
                JSONObject().put("paymentId", id)
            ),
            expectedAmountMinor,
            false
        )
        // The reply must describe the same payment id that was asked for.
        if (checkout.id != id) throw AccountFailure("invalid_response")
        return checkout
    }

    @Throws(AccountFailure::class, JSONException::class)
    fun approvePairing(code: String, oldDeviceId: String) {
        val json = request(
            "/api/pairing/approve", "POST",
            JSONObject()
                .put("code", code)
                .put("oldDeviceId", oldDeviceId)
                .put("confirmed", true)
        )
        if (!json.optBoolean("approved")) throw AccountFailure("invalid_response")
    }

    @Throws(JSONException::class)
    fun confirmConnection(deviceId: String) {
        request(
            "/api/account/connected", "POST",
            JSONObject().put("deviceId", deviceId)
        )
    }

    fun revokeOtherDevice(deviceId: String, currentDeviceId: String) {
        // Refusing the current device here means the call never reaches the server for it.
        require(deviceId != currentDeviceId)
        val json = request(
            "/api/account/device", "DELETE",
            JSONObject().put("deviceId", deviceId)
        )
        if (!json.optBoolean("deleted")) throw AccountFailure("invalid_response")
    }

    fun close() {
        // The DELETE is sent only while a session cookie is held.
        try {
            if (signedIn) request("/api/account", "DELETE")
        } finally {
            // Clears the cookies even if the DELETE throws, so signedIn is false afterwards either
            // way.
            cookies.clear()
        }
    }

    companion object {
        /**
         * Accepts 64 lowercase hex characters alone, or followed by ".", 43 URL-safe characters,
         * ".", ten digits, "." and 43 more URL-safe characters.
         */
        fun validEmailProofCookie(value: String): Boolean = Regex(
            "[a-f0-9]{64}(?:\\.[A-Za-z0-9_-]{43}\\." +
                "[0-9]{10}\\.[A-Za-z0-9_-]{43})?"
        ).matches(value)

        fun parseAccount(body: JSONObject): AccountSnapshot {
            val subscription = body.optJSONObject("subscription")
            // If a subscription object is present without expires_at, getLong throws
            // JSONException.
            val expiresAt = subscription?.getLong("expires_at")
            if (expiresAt != null && expiresAt < 0) throw AccountFailure("invalid_response")
            val login = body.optJSONObject("email_login")
            val devices = body.getJSONArray("devices").let { list ->
                (0 until list.length()).map { index ->
                val item = list.getJSONObject(index)
                val id = item.getString("id")
                // Each id must be 20 to 64 hex digits or dashes. One bad id fails the whole parse.
                if (!id.matches("[a-fA-F0-9-]{20,64}".toRegex())) {
                    throw AccountFailure("invalid_response")
                }
                AccountDevice(
                    id,
                    item.getString("device_name").take(64),
                    item.optString("platform")
                )
                }
            }
            val billingJson = body.optJSONObject("billing")
            val monthlyAmount = billingJson?.let {
                // A missing amount defaults to -1, so monthlyAmount stays null unless the amount is
                // 1..10000000 and the currency is RUB.
                val amount = it.optLong("monthly_amount_minor", -1)
                if (amount !in 1..10_000_000 || it.optString("currency") != "RUB") {
                    null
                } else amount
            }
            // optString gives an empty string when the field is absent, and the id is kept only if
            // validPaymentId accepts it.
            val customerId = body.optString("customer_id").takeIf(::validPaymentId)
            // A missing payments array gives an empty list.
            val payments = body.optJSONArray("payments")?.let { rows ->
                (0 until rows.length()).map { AccountPayment.parse(rows.getJSONObject(it)) }
            }.orEmpty()
            return AccountSnapshot(
                subscription?.optBoolean("active") == true,
                expiresAt,
                subscription?.let { it.optInt("device_limit", 1).coerceIn(1, 20) } ?: 1,
                login?.optBoolean("enabled") == true,
                login?.optBoolean("linked") == true,
                login?.optString("hint")?.takeUnless {
                    // Treats a blank hint or the literal text "null" as absent, and cuts any other
                    // hint to 254 characters.
                    it.isBlank() || it == "null"
                }?.take(254),
                devices,
                body.optBoolean("device_pairing_enabled"),
                subscription?.optBoolean("devices_unlimited") == true,
                body.optString("public_id")
                    .takeIf { it.matches("[0-9]{9,12}".toRegex()) },
                body.optBoolean("free_tester"),
                billingJson?.let { it.optBoolean("enabled") && !it.optBoolean("test_mode") } == true,
                customerId,
                monthlyAmount,
                payments
            )
        }
    }
}
