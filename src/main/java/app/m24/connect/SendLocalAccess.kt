/*
 * Returns the locally stored access, or null when none is stored.
 */
package app.m24.connect

import m24.client.Access

class SendLocalAccess(private val model: AccountModel) {
    suspend operator fun invoke(): Access? = model.store.access()
}
