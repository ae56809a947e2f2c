/*
 * Closed set of activation error kinds that callers can match exhaustively.
 */
package m24.client

sealed class ActivationFailure : Exception() {
    class Denied : ActivationFailure()
    class RateLimited : ActivationFailure()
    class Temporary : ActivationFailure()
    class InvalidResponse : ActivationFailure()
}
