/*
 * Carries an HTTP status code, a JSON body and cookie strings, which default to none.
 */
package app.m24.connect

import org.json.JSONObject

class HttpReply(
    val status: Int,
    val json: JSONObject,
    val cookies: List<String> = emptyList(),
)
