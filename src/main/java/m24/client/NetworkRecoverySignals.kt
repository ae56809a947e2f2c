/*
 * Tracks pause and validation state for each network and turns each update into a transition
 * event. Capability and blocked-status reports merge into one stored state. The event compares the
 * state before and after, and resume and pause take priority over revalidation. All public methods
 * share one monitor.
 */
package m24.client

class NetworkRecoverySignals<T> {
    private data class State(
        val suspended: Boolean = false,
        val blocked: Boolean = false,
        val validated: Boolean = false,
        val capabilitiesKnown: Boolean = false
    ) {
        val paused get() = suspended || blocked
    }

    enum class Event { NONE, PAUSED, RESUMED, REVALIDATED }

    private val states = LinkedHashMap<T, State>()

    @Synchronized
    fun capabilities(network: T, suspended: Boolean, validated: Boolean): Event {
        // An unseen network starts from defaults: not paused, not validated, capabilities unknown.
        val before = states[network] ?: State()
        return update(network, before, before.copy(
            suspended = suspended,
            validated = validated,
            capabilitiesKnown = true
        ))
    }

    @Synchronized
    fun blocked(network: T, blocked: Boolean): Event {
        val before = states[network] ?: State()
        return update(network, before, before.copy(blocked = blocked))
    }

    /**
     * A null or unknown network reports false.
     */
    @Synchronized
    fun paused(network: T?): Boolean = states[network]?.paused == true

    @Synchronized
    fun lost(network: T) {
        states.remove(network)
    }

    @Synchronized
    fun clear() {
        states.clear()
    }

    private fun update(network: T, before: State, after: State): Event {
        states[network] = after
        return when {
            before.paused && !after.paused -> Event.RESUMED
            !before.paused && after.paused -> Event.PAUSED
            // Requires an earlier capabilities report, so the first validated report yields NONE
            // rather than REVALIDATED.
            !after.paused && before.capabilitiesKnown && !before.validated && after.validated ->
                Event.REVALIDATED
            else -> Event.NONE
        }
    }
}
