/*
 * Reads a stream fully into memory and fails once more than limit bytes arrive.
 */
package m24.client

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readBounded(limit: Int): ByteArray {
    require(limit in 1..16 * 1024 * 1024)
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(minOf(limit + 1, 4096))
    while (true) {
        // Asking for one byte past the remaining room detects overflow without reading far beyond
        // the limit.
        val count = read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
        if (count < 0) return output.toByteArray()
        check(count > 0) { "Invalid input stream" }
        check(output.size() + count <= limit) { "Input exceeds safe size" }
        output.write(buffer, 0, count)
    }
}
