/*
 * Picks one network from reported candidates, leaving out blocked ones. Each update, block change
 * or loss reselects and returns whether the pick changed. clear resets everything and reports
 * nothing.
 */
package m24.client

class UnderlyingNetworkPolicy<T> {
    data class Candidate(val validated: Boolean, val preference: Int, val blocked: Boolean = false)

    private var current: T? = null
    private val candidates = LinkedHashMap<T, Candidate>()
    /**
     * Blocked here or via Candidate.blocked; either excludes a network.
     */
    private val blockedNetworks = LinkedHashSet<T>()

    @Synchronized fun selected(): T? = current

    @Synchronized fun update(network: T, candidate: Candidate?): Boolean {
        // A null candidate removes the network.
        if (candidate == null) candidates.remove(network) else candidates[network] = candidate
        return select()
    }

    @Synchronized fun blocked(network: T, blocked: Boolean): Boolean {
        if (blocked) blockedNetworks.add(network) else blockedNetworks.remove(network)
        return select()
    }

    @Synchronized fun lost(network: T): Boolean {
        candidates.remove(network)
        blockedNetworks.remove(network)
        return select()
    }

    @Synchronized fun clear() {
        candidates.clear()
        blockedNetworks.clear()
        current = null
    }

    private fun select(): Boolean {
        val previous = current
        val healthy = candidates.filter { !it.value.blocked && !blockedNetworks.contains(it.key) }
        val bestRank = healthy.values.maxOfOrNull { it.rank() }
        // Keep the current network as long as it is still among the best-ranked ones.
        val currentHealthy = current?.takeIf { healthy.containsKey(it) && healthy.getValue(it).rank() == bestRank }
        // Example: validated with preference 5 ranks 105, unvalidated with preference 50 ranks 50,
        // so the first wins. On ties the current pick stays, else the first inserted. With no
        // healthy candidate the result is null.
        current = currentHealthy ?: healthy.entries.firstOrNull { it.value.rank() == bestRank }?.key
        return current != previous
    }

    private fun Candidate.rank(): Int = (if (validated) 100 else 0) + preference
}
