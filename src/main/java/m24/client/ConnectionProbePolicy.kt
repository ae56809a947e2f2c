package m24.client

internal object ConnectionProbePolicy {
    /** Probed only at startup; accepted only after DNS was verified and the trace body is valid. */
    const val NUMERIC_HTTPS = "https://1.1.1.1/cdn-cgi/trace"

    private val hostnameTargets = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    /**
     * The numeric trace target follows the hostname targets and only at startup.
     */
    fun targets(startup: Boolean): List<String> =
        if (startup) hostnameTargets + NUMERIC_HTTPS else hostnameTargets

    fun requiresBody(endpoint: String): Boolean = endpoint == NUMERIC_HTTPS

    fun accepted(
        endpoint: String,
        code: Int,
        body: String = "",
        dnsVerified: Boolean = false,
    ): Boolean = if (endpoint == NUMERIC_HTTPS) {
        dnsVerified && ProbeResponse.validTrace(code, body)
    } else {
        // Hostname targets need an exact 204; endpoints outside both lists are never accepted.
        endpoint in hostnameTargets && code == 204
    }
}
