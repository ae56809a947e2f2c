/*
 * Builds a plain-text diagnostic report from app, device and tunnel state, filtering each piece
 * before it is written. Device strings go through label, the tunnel code through code, and the
 * stage text through stages. As a result, only known codes and timings that match the stage or
 * total patterns reach the output.
 */
package app.m24.connect

object SafeDiagnostics {
    /**
     * Failure codes that code passes through unchanged.
     */
    private val codes = setOf("PROFILE","ACCESS_EXPIRED","ACCESS_CHANGED","VPN_PERMISSION","VPN_START","NETWORK_UNAVAILABLE","NETWORK_PAUSED","RETRY_EXHAUSTED","RECONNECTING","CONNECTION_CHECK","CONNECTION_LOST")
    /**
     * A stage timing is one of three stage names followed by one to seven digits and ms; total
     * accepts the same digits after its own prefix.
     */
    private val stage = Regex("^(профиль|запуск VPN|проверка связи): [0-9]{1,7} мс$")
    private val total = Regex("^всего [0-9]{1,7} мс$")

    /**
     * Null yields NONE and any string outside the set yields UNKNOWN, so free text never reaches
     * the report.
     */
    fun code(value: String?): String = value.takeIf { it in codes } ?: if (value == null) "NONE" else "UNKNOWN"

    // Keeps only well-formed stage timings, without repeats and at most four of them.
    fun stages(value: String): String =
        value.take(2_048).split(*charArrayOf()).map { it.trim() }.filter { stage.matches(it) || total.matches(it) }.distinct().take(4).joinToString("")
            .ifEmpty { "Нет завершённых этапов" }

    // Normalises a device-provided value before it goes into the report.
    private fun label(value: String): String = value.replace(Regex(""), " ").replace(Regex(""), " ").trim().take(80)
        .ifEmpty { "Не указано" }

    fun report(version: String, versionCode: Int, android: String, manufacturer: String, model: String, tunnel: TunnelStatus, compatibility: Boolean): String = buildString {
        appendLine("KANAT ${label(version)} ($versionCode)")
        appendLine("Android ${label(android)}")
        appendLine("Телефон: ${label(manufacturer)} ${label(model)}")
        appendLine("Состояние: ${tunnel.phase.name}")
        append("Интерфейс удерживается: ${tunnel.blocking}")
        appendLine("${tunnel.alwaysOn}")
        append("Блокировка Android: ${tunnel.lockdown}")
        appendLine(code(tunnel.code))
        appendLine("Совместимость: ${if (compatibility) "" else ""}")
        append("Этапы последней попытки: ${stages(tunnel.diagnostic)}")
    }
}
