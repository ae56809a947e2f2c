/*
 * Carries account errors as a string code and turns each code into the Russian notice the account
 * screens show. accountProblem matches the exact code string. Any code not listed, including an
 * empty one, gets the generic message asking the user to check the internet and retry. So a new
 * code shows that fallback until its own branch is added.
 */
package app.m24.connect

/**
 * The code is also the exception message, so logs show it directly. The same value is the key
 * accountProblem matches on.
 */
class AccountFailure(val code: String) : Exception(code)

/** The notice the account screens show for each AccountFailure code. */
fun accountProblem(code: String): String = when (code) {
    "invalid_code" -> "Код не подошёл или устарел. Проверьте письмо или запросите новый код."
    "invalid_email" -> "Проверьте адрес почты."
    "reauth_required" -> "Войдите в аккаунт ещё раз, чтобы продолжить."
    "email_not_linked" -> "Эта почта не привязана к аккаунту KANAT. Проверьте адрес или создайте аккаунт."
    "email_link_conflict" -> "Эта почта уже привязана к другому аккаунту."
    "signup_unavailable" -> "Регистрация сейчас недоступна. Попробуйте позже."
    "email_unavailable" -> "Вход по почте сейчас недоступен. Попробуйте позже."
    "pairing_unavailable" -> "Подключить этот телефон к аккаунту сейчас нельзя. Проверьте подписку и список устройств."
    "billing_unavailable" -> "Оплата сейчас недоступна. Попробуйте позже или напишите в поддержку."
    "payment_check_unavailable" -> "Не удалось проверить оплату. Попробуйте немного позже."
    "rate_limited" -> "Слишком много запросов. Подождите минуту и попробуйте снова."
    "session_expired" -> "Сессия истекла. Войдите по почте ещё раз."
    "pending_access" -> "Сначала завершите перенос доступа: войдите по почте и подключите этот телефон."
    "checkout_uncertain" -> "Не удалось узнать, создан ли счёт. Не оплачивайте повторно: нажмите «Проверить оплату»."
    "payment_storage_unavailable" -> "Не удалось сохранить данные оплаты на телефоне. Попробуйте ещё раз."
    "invalid_response" -> "Сервер ответил неожиданно. Попробуйте позже."
    else -> "Сервис аккаунта сейчас недоступен. Проверьте интернет и попробуйте снова."
}
