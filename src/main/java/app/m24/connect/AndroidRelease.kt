/*
 * Value record of one Android release: version name and code, URL, SHA-256 hash and size.
 */
package app.m24.connect

data class AndroidRelease(
    val version: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    val size: Long,
)
