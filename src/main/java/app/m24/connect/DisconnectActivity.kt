/*
 * Confirms and sends a VPN stop from an activity that sets no layout of its own. onResume
 * disconnects at once when the phone is unlocked; otherwise it asks the system to dismiss the
 * keyguard, and the shown flag keeps later resumes from repeating that while a request or dialog
 * is pending. disconnect checks the lock again, then shows the always-on dialog or sends
 * ACTION_STOP and finishes.
 */
package app.m24.connect

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle

/**
 * Подтверждает отключение VPN. Пока телефон заблокирован, сначала просит снять блокировку;
 * при включённом постоянном VPN объясняет, как отключить его в настройках системы.
 */
class DisconnectActivity : Activity() {
    /**
     * Set while a keyguard request or the always-on dialog is pending, and cleared only after a
     * successful dismissal so that disconnect can run.
     */
    private var shown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (shown) return
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (!keyguard.isKeyguardLocked) {
            disconnect()
            return
        }
        shown = true
        keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
                shown = false
                disconnect()
            }

            override fun onDismissCancelled() = finish()

            override fun onDismissError() = finish()
        })
    }

    private fun disconnect() {
        // Checked again because the lock may have returned, or the activity may already be
        // finishing, by the time the dismissal callback fires.
        if (isFinishing || getSystemService(KeyguardManager::class.java).isKeyguardLocked) {
            finish()
            return
        }
        shown = true
        if (TunnelState.owner.get()?.alwaysOnActive() == true) {
            AlertDialog.Builder(this)
                .setTitle("Постоянный VPN включён")
                .setMessage(
                    "Подключением управляет Android. Чтобы использовать интернет без KANAT, открой настройки VPN → KANAT, выключи «Блокировать соединения без VPN», затем «Постоянный VPN» и отключи KANAT. После этого трафик может идти напрямую. Для сохранения защиты оставь эти настройки включёнными."
                )
                .setPositiveButton("Настройки VPN") { _, _ ->
                    if (!openVpnSettings(this)) startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                .setNegativeButton("Сохранить защиту") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
            return
        }
        // Sent only when always-on is not reported active.
        startService(Intent(this, M24VpnService::class.java).setAction(M24VpnService.ACTION_STOP))
        finish()
    }
}
