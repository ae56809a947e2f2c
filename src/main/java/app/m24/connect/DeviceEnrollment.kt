package app.m24.connect

internal fun canAddAccountDevice(account: AccountSnapshot): Boolean =
    account.devicesUnlimited || account.devices.size < account.limit

/** Needs an active account with pairing enabled and either a free slot or an existing device to replace. */
internal fun validDeviceEnrollment(account: AccountSnapshot, replacementId: String): Boolean =
    account.active && account.pairingEnabled && if (replacementId.isEmpty()) {
        canAddAccountDevice(account)
    } else {
        account.devices.any { it.id == replacementId }
    }
