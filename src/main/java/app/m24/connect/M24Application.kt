/*
 * Creates three app-wide helpers lazily, each with its own EncryptedStore and portal API. Both
 * access helpers also get a check that parses a profile with RealityProfile.parse and validates it
 * with XrayEngine.
 */
package app.m24.connect

import android.app.Application

import m24.client.Activation
import m24.client.RecoverAccess
import m24.client.RefreshAccess

class M24Application : Application() {
    val recoverAccess: RecoverAccess by lazy {
        RecoverAccess(EncryptedStore(this), PortalAccountApi()) {
            XrayEngine.validate(RealityProfile.parse(it))
        }
    }
    val activation: Activation by lazy { Activation(EncryptedStore(this), PortalApi()) }
    val refreshAccess: RefreshAccess by lazy {
        RefreshAccess(EncryptedStore(this), PortalAccountApi()) {
            XrayEngine.validate(RealityProfile.parse(it))
        }
    }
}
