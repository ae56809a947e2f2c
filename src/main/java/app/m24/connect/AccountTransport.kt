/*
 * Abstracts one account request by path, method, optional JSON body and cookie, and returns an
 * HttpReply.
 */
package app.m24.connect

import org.json.JSONObject

interface AccountTransport {
    fun exchange(
        path: String,
        method: String,
        body: JSONObject?,
        cookie: String?,
        origin: Boolean,
    ): HttpReply
}
