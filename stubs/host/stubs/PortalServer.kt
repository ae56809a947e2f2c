/*
 * Stand-in for the portal (https://portal.example) and release (https://release.example) servers:
 * one small HTTPS server on 127.0.0.1:443, written from the app's own requests. It keeps accounts,
 * devices, sessions, emailed codes, pairings and payments in memory and answers in the formats the
 * app's clients check. Its log stands in for the mailbox: each 6-digit code is printed there.
 * Billing stays unpaid (pending) unless the host's own call, markPaid, says otherwise. The host
 * side starts it; a hosts file and a trust store holding its certificate (surefire's argLine, made
 * by scripts/stub-certificate.sh) point the app's server names at it. The Google endpoints serve
 * classes this version does not use and are left out.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PortalServer private constructor() {
    private class Device(val id: String, val name: String, val recoveryCode: String, val profile: String)

    private class Payment(val id: String, val key: String, val amountMinor: Long, val createdAt: Long) {
        var status = "pending"
    }

    private class Account(val publicId: String, val customerId: String, var expiresAt: Long) {
        var email: String? = null
        val devices = mutableListOf<Device>()
        val payments = mutableListOf<Payment>()
    }

    private class Challenge(
        val nonce: String, val proof: String, val email: String, val purpose: String,
        val code: String, val expiresAt: Long, val account: Account?,
    )

    private class Pairing(val recoveryCode: String, val code: String, val expiresAt: Long) {
        var device: Device? = null
    }

    private class Reply(val status: Int, val json: JSONObject, val cookies: List<String> = emptyList())

    private class Refusal(val status: Int, val error: String) : Exception(error)

    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val lastChallenge = mutableMapOf<String, Long>() // by purpose and address
    private val pairings = mutableMapOf<String, Pairing>()
    private val signupAttempts = mutableMapOf<String, MutableList<Long>>()
    /**
     * Random bytes, so the download's checksum and size match the release entry, but the file is
     * not an installable Android package.
     */
    private val releasePackage = ByteArray(4096).also(random::nextBytes)

    /** Every request and every emailed code, in order. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    private fun note(line: String) {
        log += line
        println("portal: $line")
    }

    /** The last code the mailbox holds for this address. */
    fun codeSentTo(email: String): String =
        log.last { it.startsWith("mail to $email:") }.substringAfterLast(' ')

    /** The bank's confirmation: the payment succeeds and its account gets 30 more days. */
    @Synchronized
    fun markPaid(paymentId: String) {
        val account = accounts.first { account -> account.payments.any { it.id == paymentId } }
        account.payments.first { it.id == paymentId }.status = "succeeded"
        account.expiresAt = maxOf(account.expiresAt, now()) + 30 * DAY
        note("payment $paymentId succeeded")
    }

    /** The payment ids of the account this email signs in to, oldest first. */
    @Synchronized
    fun payments(email: String): List<String> = accounts.first { it.email == email }.payments.map { it.id }

    private fun now() = System.currentTimeMillis() / 1000

    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newAccount(): Account = Account(
        (100_000_000L + random.nextInt(900_000_000)).toString(),
        UUID.randomUUID().toString(),
        now() + TRIAL,
    ).also { accounts += it }

    private fun newDevice(recoveryCode: String) = UUID.randomUUID().toString().let { id ->
        Device(id, "Android", recoveryCode, "vless://$id@edge.portal.example:443?security=reality&type=tcp#KANAT")
    }

    private fun deviceFor(recoveryCode: String): Pair<Account, Device>? = accounts.firstNotNullOfOrNull { account ->
        account.devices.firstOrNull { it.recoveryCode == recoveryCode }?.let { account to it }
    }

    private fun session(account: Account): String {
        val value = "m24s_" + token(32)
        sessions[value] = account
        return "m24_session=$value; Path=/; Secure; HttpOnly"
    }

    @Synchronized
    private fun route(method: String, path: String, body: JSONObject, cookies: Map<String, String>): Reply {
        val signedIn = cookies["m24_session"]?.let(sessions::get)
        fun account() = signedIn ?: throw Refusal(401, "session_expired")
        return when ("$method $path") {
            "POST /api/access/signup" -> signup(body.getString("recoveryCode"))
            "POST /api/account/login" -> {
                val (account, _) = deviceFor(body.getString("recoveryCode")) ?: throw Refusal(401, "unknown_device")
                Reply(200, JSONObject().put("ok", true), listOf(session(account)))
            }
            "GET /api/account" -> Reply(200, describe(account()))
            "DELETE /api/account" -> {
                sessions.remove(cookies["m24_session"])
                Reply(200, JSONObject().put("ok", true), listOf("m24_session=; Max-Age=0; Path=/"))
            }
            "POST /api/account/profile" -> {
                val device = account().devices.firstOrNull { it.id == body.getString("deviceId") }
                    ?: throw Refusal(403, "unknown_device")
                Reply(200, JSONObject().put("profile", device.profile))
            }
            "POST /api/account/connected" -> {
                account().devices.firstOrNull { it.id == body.getString("deviceId") } ?: throw Refusal(403, "unknown_device")
                Reply(200, JSONObject().put("ok", true))
            }
            "DELETE /api/account/device" -> {
                val removed = account().devices.removeIf { it.id == body.getString("deviceId") }
                if (!removed) throw Refusal(404, "unknown_device")
                Reply(200, JSONObject().put("deleted", true))
            }
            "POST /api/account/email" -> when (body.optString("action")) {
                "challenge" -> challenge(body, signedIn)
                "complete" -> complete(body, cookies["m24_email_login"])
                else -> throw Refusal(400, "invalid_request")
            }
            "POST /api/pairing/start" -> startPairing(body.getString("recoveryCode"))
            "POST /api/pairing/status" -> {
                val pairing = pairings[body.getString("recoveryCode")] ?: throw Refusal(404, "unknown_pairing")
                val device = pairing.device ?: return Reply(200, JSONObject().put("status", "pending"))
                val account = deviceFor(device.recoveryCode)!!.first
                Reply(200, JSONObject().put("status", "approved").put("deviceId", device.id)
                    .put("profile", device.profile).put("expiresAt", account.expiresAt))
            }
            "POST /api/pairing/cancel" -> {
                pairings.remove(body.getString("recoveryCode")) ?: throw Refusal(404, "unknown_pairing")
                Reply(200, JSONObject().put("canceled", true))
            }
            "POST /api/pairing/approve" -> approvePairing(account(), body)
            "POST /api/billing/checkout" -> checkout(account(), body.getString("idempotencyKey"))
            "POST /api/billing/recheck" -> {
                val payment = account().payments.firstOrNull { it.id == body.getString("paymentId") }
                    ?: throw Refusal(404, "payment_check_unavailable")
                Reply(200, describe(payment, "id"))
            }
            "GET /api/android/release" -> Reply(200, JSONObject()
                .put("version", RELEASE_VERSION).put("versionCode", RELEASE_CODE)
                .put("url", "https://release.example/download/android/$RELEASE_CODE")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(releasePackage).joinToString("") { "%02x".format(it) })
                .put("size", releasePackage.size))
            else -> throw Refusal(404, "not_found")
        }
    }

    /** A trial access bound to the recovery code: one per code, and three tries a minute. */
    private fun signup(recoveryCode: String): Reply {
        val attempts = signupAttempts.getOrPut(recoveryCode) { mutableListOf() }
        attempts.removeIf { it < now() - 60 }
        attempts += now()
        if (attempts.size > 3) throw Refusal(429, "rate_limited")
        if (!Regex("m24r_[a-f0-9]{64}").matches(recoveryCode)) throw Refusal(400, "invalid_request")
        if (deviceFor(recoveryCode) != null) throw Refusal(403, "signup_unavailable")
        val account = newAccount()
        val device = newDevice(recoveryCode).also { account.devices += it }
        return Reply(201, JSONObject().put("device_id", device.id).put("profile", device.profile)
            .put("expires_at", account.expiresAt))
    }

    private fun challenge(body: JSONObject, signedIn: Account?): Reply {
        val email = body.getString("email").lowercase()
        val purpose = body.getString("purpose")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal(400, "invalid_email")
        val owner = accounts.firstOrNull { it.email == email }
        when (purpose) {
            "login" -> if (owner == null) throw Refusal(404, "email_not_linked")
            "signup" -> if (owner != null) throw Refusal(409, "email_link_conflict")
            "link" -> if (signedIn == null) throw Refusal(401, "reauth_required")
                else if (owner != null && owner != signedIn) throw Refusal(409, "email_link_conflict")
            else -> throw Refusal(400, "invalid_request")
        }
        if ((lastChallenge["$purpose $email"] ?: 0L) > now() - RETRY_AFTER) throw Refusal(429, "rate_limited")
        lastChallenge["$purpose $email"] = now()
        val code = "%06d".format(random.nextInt(1_000_000))
        val challenge = Challenge(token(32), hex(32), email, purpose, code, now() + CODE_LIFETIME, signedIn ?: owner)
        challenges[challenge.nonce] = challenge
        note("mail to $email: KANAT code $code")
        return Reply(200, JSONObject().put("nonce", challenge.nonce).put("expiresIn", CODE_LIFETIME)
            .put("retryAfter", RETRY_AFTER), listOf("m24_email_login=${challenge.proof}; Path=/; Secure; HttpOnly"))
    }

    private fun complete(body: JSONObject, proof: String?): Reply {
        val challenge = challenges[body.getString("nonce")]
        if (challenge == null || challenge.proof != proof || challenge.expiresAt < now() ||
            challenge.code != body.getString("code")
        ) throw Refusal(400, "invalid_code")
        challenges.remove(challenge.nonce)
        val clear = "m24_email_login=; Max-Age=0; Path=/"
        return when (challenge.purpose) {
            "link" -> {
                challenge.account!!.email = challenge.email
                Reply(200, JSONObject().put("linked", true), listOf(clear))
            }
            "signup" -> {
                if (accounts.any { it.email == challenge.email }) throw Refusal(409, "email_link_conflict")
                val account = newAccount().also { it.email = challenge.email }
                Reply(200, JSONObject().put("ok", true).put("created", true), listOf(clear, session(account)))
            }
            else -> Reply(200, JSONObject().put("ok", true).put("created", false), listOf(clear, session(challenge.account!!)))
        }
    }

    private fun startPairing(recoveryCode: String): Reply {
        if (deviceFor(recoveryCode) != null) return Reply(200, JSONObject().put("status", "approved"))
        val pairing = pairings[recoveryCode]?.takeIf { it.expiresAt > now() }
            ?: Pairing(recoveryCode, hex(6).uppercase(), now() + 600).also { pairings[recoveryCode] = it }
        return Reply(200, JSONObject().put("status", "pending").put("code", pairing.code))
    }

    /** Pairs the waiting phone onto the signed-in account, in place of the named device or in a free slot. */
    private fun approvePairing(account: Account, body: JSONObject): Reply {
        val pairing = pairings.values.firstOrNull { it.code == body.getString("code") && it.expiresAt > now() && it.device == null }
        if (pairing == null || !body.optBoolean("confirmed") || account.expiresAt < now()) throw Refusal(400, "pairing_unavailable")
        val old = body.optString("oldDeviceId")
        if (old.isNotEmpty() && !account.devices.removeIf { it.id == old }) throw Refusal(400, "pairing_unavailable")
        if (account.devices.size >= DEVICE_LIMIT) throw Refusal(400, "pairing_unavailable")
        pairing.device = newDevice(pairing.recoveryCode).also { account.devices += it }
        return Reply(200, JSONObject().put("approved", true))
    }

    private fun checkout(account: Account, key: String): Reply {
        val payment = account.payments.firstOrNull { it.key == key }
            ?: Payment(UUID.randomUUID().toString(), key, MONTHLY_AMOUNT, now()).also { account.payments += it }
        note("checkout ${payment.id} pending")
        return Reply(200, describe(payment, "payment_id").put("provider", "platega").put("test_mode", false))
    }

    private fun describe(payment: Payment, idField: String) = JSONObject()
        .put(idField, payment.id).put("status", payment.status).put("amount_minor", payment.amountMinor)
        .put("currency", "RUB").put("checkout_url", "https://pay.platega.io/${payment.id}")

    private fun describe(account: Account) = JSONObject()
        .put("public_id", account.publicId)
        .put("customer_id", account.customerId)
        .put("subscription", JSONObject().put("active", account.expiresAt > now()).put("expires_at", account.expiresAt)
            .put("device_limit", DEVICE_LIMIT).put("devices_unlimited", false))
        .put("email_login", JSONObject().put("enabled", true).put("linked", account.email != null)
            .put("hint", account.email?.let { it.take(1) + "***@" + it.substringAfter('@') } ?: JSONObject.NULL))
        .put("devices", JSONArray(account.devices.map {
            JSONObject().put("id", it.id).put("device_name", it.name).put("platform", "android")
        }))
        .put("device_pairing_enabled", true)
        .put("free_tester", false)
        .put("billing", JSONObject().put("enabled", true).put("test_mode", false)
            .put("monthly_amount_minor", MONTHLY_AMOUNT).put("currency", "RUB"))
        .put("payments", JSONArray(account.payments.map {
            JSONObject().put("id", it.id).put("status", it.status).put("amount_minor", it.amountMinor)
                .put("currency", "RUB").put("provider", "platega").put("created_at", it.createdAt)
        }))

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        note("${exchange.requestMethod} $host$path")
        if (host == "release.example" && path == "/download/android/$RELEASE_CODE") {
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, releasePackage.size.toLong())
            exchange.responseBody.use { it.write(releasePackage) }
            return
        }
        val reply = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
                .map { it.trim() }.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            route(exchange.requestMethod, path, if (text.isBlank()) JSONObject() else JSONObject(text), cookies)
        } catch (refusal: Refusal) {
            Reply(refusal.status, JSONObject().put("error", refusal.error))
        } catch (malformed: Exception) {
            Reply(400, JSONObject().put("error", "invalid_request"))
        }
        val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val DAY = 86_400L
        private const val TRIAL = 2 * DAY
        private const val CODE_LIFETIME = 300
        private const val RETRY_AFTER = 60
        private const val DEVICE_LIMIT = 3
        private const val MONTHLY_AMOUNT = 29_900L
        private const val RELEASE_VERSION = "0.36.0-alpha"
        private const val RELEASE_CODE = 36

        private var running: PortalServer? = null

        /**
         * Starts the server once for this JVM on 127.0.0.1:443, with the key in the trust store
         * file that javax.net.ssl.trustStore names.
         */
        @Synchronized
        fun start(): PortalServer = running ?: PortalServer().also { portal ->
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
            }
            val context = SSLContext.getInstance("TLS")
            context.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/") { exchange ->
                    try { portal.handle(exchange) } finally { exchange.close() }
                }
                start()
            }
            running = portal
        }
    }
}
