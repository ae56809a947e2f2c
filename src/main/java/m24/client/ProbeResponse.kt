/*
 * Accepts a trace only for HTTP 200, at most 4096 characters, and containing both exact expected
 * lines.
 */
package m24.client

object ProbeResponse {
    const val MAX_BYTES = 4096

    fun validTrace(code: Int, body: String): Boolean =
        code == 200 &&
            body.length <= MAX_BYTES &&
            body.lineSequence().any { it == "h=1.1.1.1" } &&
            body.lineSequence().any { it == "visit_scheme=https" }
}
