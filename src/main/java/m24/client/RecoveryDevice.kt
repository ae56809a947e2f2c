package m24.client

/** A device a recovery grant may replace: its id and the name shown for it. */
data class RecoveryDevice(val id: String, val name: String)
