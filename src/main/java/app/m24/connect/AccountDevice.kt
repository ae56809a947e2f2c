/*
 * Account device record with identifier, display name and platform.
 */
package app.m24.connect

data class AccountDevice(val id: String, val name: String, val platform: String)
