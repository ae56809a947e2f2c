package app.m24.connect

/** Скрывает поля в строковом представлении. */
class EmailChallenge(
    val nonce: String,
    val expiresIn: Int,
    val retryAfter: Int
) {
    /**
     * Keeps the nonce and timings out of logs and string templates.
     */
    override fun toString() = "EmailChallenge(redacted)"
}
