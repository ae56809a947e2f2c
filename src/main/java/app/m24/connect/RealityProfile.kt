/*
 * Checks a vless share link and turns it into an immutable profile, which it can render as a JSON
 * proxy configuration string. parse checks the URI, requires a dotted four-part numeric host,
 * allows only known query keys and checks fixed values and the fragment and noises ranges. Any
 * failure becomes one IllegalArgumentException. forConnection can derive an adjusted copy.
 * configuration builds the proxy outbound, an optional fragmenting outbound chained through
 * dialerProxy, and routing, and adds env and inbounds only when a tunnel descriptor is given.
 */
package app.m24.connect

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class RealityProfile private constructor(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val params: Map<String, String>
) {
    /**
     * Keeps host, port, uuid and params out of any string form of the profile, such as log output.
     */
    override fun toString(): String = "RealityProfile(redacted)"

    /**
     * With compatibility true this returns the same instance. Otherwise it returns a copy in which
     * a fragment of exactly "1-10,5-20,tlshello" becomes "1-10,1-2,tlshello", narrowing only the
     * interval; host, port and uuid are unchanged.
     */
    fun forConnection(compatibility: Boolean): RealityProfile {
        if (compatibility) return this
        val steady = if (params["flow"] == "") params + ("flow" to "") else params
        val general = if (steady["fragment"] == "1-10,5-20,tlshello") {
            steady + ("fragment" to "1-10,1-2,tlshello")
        } else {
            steady
        }
        return RealityProfile(host, port, uuid, general)
    }

    /**
     * Each call builds a fresh JSON tree from the stored fields. The getValue lookups throw
     * NoSuchElementException when a key is missing from params.
     */
    fun configuration(tunFd: Int? = null): String {
        val user = obj("" to uuid, "encryption" to "none")
        // flow is written only when it is present and non-empty; otherwise the user object has no
        // flow key.
        user.putIfNotNull("flow", params["flow"])
        val stream = obj(
            "network" to "tcp",
            "security" to "reality",
            "realitySettings" to obj(
                "serverName" to params.getValue(""),
                "fingerprint" to params.getValue(""),
                "password" to params.getValue(""),
                "shortId" to params.getValue("")
            )
        )
        val outbounds = arr(
            obj(
                "tag" to "proxy",
                "protocol" to "vless",
                "settings" to obj("vnext" to arr(obj(
                    "address" to host,
                    "port" to port,
                    "users" to arr(user)
                ))),
                "streamSettings" to stream,
                "" to obj("enabled" to false)
            )
        )
        // A fragment of "1-10,5-20,tlshello" splits into length "1-10", interval "5-20" and
        // packets "tlshello". Indexes 0 to 2 depend on parse having required exactly three parts.
        params["fragment"]?.split(',')?.let { value ->
            val fragment = obj("fragment" to obj(
                "length" to value[0],
                "interval" to value[1],
                "packets" to value[2]
            ))
            // Noise settings are nested inside the fragment settings and are read only when a
            // fragment exists. A three-part value gets an empty applyTo through getOrElse.
            params["noises"]?.split(',')?.let { noise ->
                fragment.put(
                    "noises",
                    arr(obj(
                        "type" to noise[0],
                        "packet" to noise[1],
                        "delay" to noise[2],
                        "applyTo" to noise.getOrElse(3) { "" }
                    ))
                )
            }
            // Points the proxy's socket dialing at the outbound tagged transport, which is
            // appended next, so the fragment settings take effect.
            stream.put("sockopt", obj("dialerProxy" to "transport"))
            outbounds.put(
                obj("tag" to "transport", "protocol" to "freedom", "settings" to fragment)
            )
        }
        val config = obj(
            "log" to obj("loglevel" to "none", "access" to "none", "error" to "none"),
            "outbounds" to outbounds,
            "routing" to obj(
                "domainStrategy" to "",
                "rules" to arr(obj(
                    "type" to "field",
                    "inboundTag" to arr(""),
                    "outboundTag" to "proxy"
                ))
            )
        )
        // The descriptor must be above 2, so 0, 1 and 2 are rejected: 2 throws
        // IllegalArgumentException and 3 passes. It is written as a decimal string.
        tunFd?.let { descriptor ->
            require(descriptor > 2) { "Invalid tunnel descriptor" }
            config.put("env", obj("" to descriptor.toString()))
            config.put("inbounds", arr(obj(
                "tag" to "",
                "protocol" to "",
                "settings" to obj("name" to "", "" to 1280)
            )))
        }
        return config.toString()
    }

    companion object {
        /**
         * Every exception inside, including failed require checks, null assertions and
         * NumberFormatException, is replaced by one generic IllegalArgumentException, so callers
         * cannot tell which check failed.
         */
        fun parse(value: String): RealityProfile = try {
            // The length is capped before any URI parsing takes place.
            require(value.length in 1..16384)
            val uri = URI(value)
            require(uri.scheme == "vless" && uri.port in 1..65535 && uri.path.isNullOrEmpty())
            val host = uri.host!!
            // The host must split into exactly four parts, each one to three digits with a value
            // of at most 255.
            require(host.split(*charArrayOf()).size == 4 && host.split(*charArrayOf()).all {
                it.matches(Regex("[0-9]{1,3}")) && it.toInt() in 0..255
            })
            val id = uri.userInfo!!
            require(id.matches(Regex("")))
            // rawQuery!! fails when there is no query. Each pair must split into two parts.
            // Decoding happens after splitting, so encoded separators inside values survive.
            val pairs = uri.rawQuery!!.split(*charArrayOf()).map { pair ->
                val parts = pair.split(*charArrayOf(), limit = 2)
                require(parts.size == 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
            }
            val query = pairs.toMap()
            // toMap keeps only the last value of a repeated key, so a smaller map reveals
            // duplicates. Unknown keys are also rejected.
            require(pairs.size == query.size && query.keys.all {
                it in setOf("encryption", "flow", "", "fragment", "noises",
                    "", "security", "", "", "type")
            })
            require(query["encryption"] == "none" && query["security"] == "reality" &&
                query["type"] == "tcp")
            // A missing flow is treated as an empty string.
            require((query["flow"] ?: "") in setOf("", ""))
            require(query[""] in setOf("chrome", "firefox", "safari", "",
                "android", "edge", "randomized"))
            require(query[""]!!.matches(Regex("")))
            require(query[""]!!.matches(Regex("")))
            // The value must be valid Base64url and decode to exactly 32 bytes; malformed input
            // throws and becomes the generic error.
            require(Base64.getUrlDecoder().decode(query.getValue("")).size == 32)
            require(query[""]!!.matches(Regex("")))
            // A fragment must have three parts ending in tlshello, with a length range within
            // 1..1500 and an interval range within 0..1000.
            query["fragment"]?.let { value ->
                val fragment = value.split(',')
                require(fragment.size == 3 && fragment[2] == "tlshello")
                fragment[0].checkRange(1, 1500)
                fragment[1].checkRange(0, 1000)
            }
            // noises is accepted only together with fragment. It needs type rand, a packet size
            // within 1..1500, a delay within 0..1000, and an optional fourth part taken from the
            // allowed set.
            query["noises"]?.let { value ->
                require("fragment" in query)
                val noise = value.split(',')
                require(noise.size in 3..4 && noise[0] == "rand")
                noise[1].checkRange(1, 1500)
                noise[2].checkRange(0, 1000)
                require((noise.getOrElse(3) { "" }) in setOf("", "ipv4", "ipv6"))
            }
            RealityProfile(host, uri.port, id, query)
        } catch (e: Exception) {
            throw IllegalArgumentException("Unsupported KANAT profile")
        }

        /**
         * Every number parsed from the string must lie in min..max, and the first must not exceed
         * the last, so a descending range fails. A non-numeric part throws in toInt.
         */
        private fun String.checkRange(min: Int, max: Int) {
            require(matches(Regex("")))
            val values = split(*charArrayOf()).map { it.toInt() }
            require(values.all { it in min..max } && values.first() <= values.last())
        }
    }
}

/**
 * Pairs are put in order, so a repeated key keeps its later value, and an org.json put with a null
 * value leaves the key out.
 */
private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value) }
}

private fun arr(vararg values: Any?) = JSONArray(values.toList())

private fun JSONObject.putIfNotNull(key: String, value: String?) {
    value?.takeIf(String::isNotEmpty)?.let { put(key, it) }
}
