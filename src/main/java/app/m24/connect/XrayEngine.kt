/*
 * Wraps the RenreNo core as one process-wide engine that serves one VpnService owner at a time.
 * The synchronized methods keep owner, running and validatedDigest consistent, while the core's
 * socket callbacks read owner through the AtomicReference. Callers validate a profile, start it on
 * a tunnel fd, and stop it with the same service instance.
 */
package app.m24.connect

import android.net.VpnService
import renreNo.DialerController
import renreNo.RenreNo
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

object XrayEngine {
    private val owner = AtomicReference<VpnService?>(null)
    private var initialized = false
    private var running = false
    private var validatedDigest: ByteArray? = null

    private fun initialize() {
        if (initialized) return
        val protector = object : DialerController {
            override fun protectFd(fd: Long): Boolean {
                // Descriptors outside Int range are refused because VpnService.protect takes an
                // Int, and with no owner the result is also false.
                if (fd !in 0..Int.MAX_VALUE.toLong()) return false
                return owner.get()?.protect(fd.toInt()) == true
            }
        }
        RenreNo.registerDialerController(protector)
        RenreNo.registerListenerController(protector)
        initialized = true
    }

    /**
     * Sends an apiVersion 3 request with the method and an optional xrayJson payload, and any
     * reply without success true throws IllegalStateException.
     */
    private fun invoke(method: String, configuration: String? = null) {
        val data = JSONObject()
        configuration?.let { data.put("xrayJson", it) }
        val response = RenreNo.invoke(
            JSONObject()
                .put("apiVersion", 3)
                .put("method", method)
                .put("payload", data)
                .toString(),
        )
        check(JSONObject(response).optBoolean("success")) { "VPN core operation failed" }
    }

    @Synchronized
    fun validate(profile: RealityProfile) {
        initialize()
        if (running) return
        val configuration = profile.configuration()
        val digest = MessageDigest.getInstance("SHA-256").digest(configuration.toByteArray())
        // A configuration whose SHA-256 equals the last one that passed is not tested again.
        if (validatedDigest?.contentEquals(digest) == true) return
        invoke(method = "testXray", configuration = configuration)
        validatedDigest = digest
    }

    @Synchronized
    fun start(service: VpnService, profile: RealityProfile, fd: Int, mayStart: () -> Boolean) {
        check(mayStart()) { "Connection attempt was superseded" }
        initialize()
        // A core still owned by a different service is stopped first, so only the caller's tunnel
        // runs.
        if (running && owner.get() !== service) {
            invoke(method = "stopXray")
            running = false
            owner.set(null)
        }
        check(!running) { "VPN already running" }
        owner.set(service)
        try {
            invoke(method = "runXray", configuration = profile.configuration(fd))
            running = true
        } catch (error: Exception) {
            // On failure the core is stopped best-effort and ownership cleared, so a later start
            // is not refused as already running.
            runCatching { invoke(method = "stopXray") }
            owner.set(null)
            throw error
        }
    }

    @Synchronized
    fun stop(service: VpnService) {
        // A service that does not own the engine cannot stop it.
        if (owner.get() !== service) return
        try {
            if (running) invoke(method = "stopXray")
        } finally {
            running = false
            owner.set(null)
        }
    }
}
