/*
 * Signup call that takes a recovery code and returns an Access or null.
 */
package m24.client

fun interface EnrollmentApi {
    fun signup(recoveryCode: String): Access?
}
