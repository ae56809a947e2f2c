package app.m24.connect

/**
 * The code is also the exception message, so stack traces show it.
 */
class AccountFailure(val code: String) : Exception(code)
