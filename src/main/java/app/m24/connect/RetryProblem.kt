/*
 * Prefixes the previous message with a Russian retry notice when retrying, and otherwise returns
 * it unchanged.
 */
package app.m24.connect

fun retryProblem(previous: String, retrying: Boolean): String =
    if (retrying) "Предыдущая попытка не удалась. Сейчас проверяем подключение повторно.\n\nРанее: $previous"
    else previous
