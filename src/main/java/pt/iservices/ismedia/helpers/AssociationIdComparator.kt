/*
 * Sorts channels by the wrapped comparator and uses association id only to break its ties.
 */
package pt.iservices.ismedia.helpers

import pt.iservices.ismedia.ws.model.Channel

internal class AssociationIdComparator(
    private val previous: Comparator<Channel>
) : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        val result = previous.compare(o1, o2)
        if (result != 0) return result
        // A null id counts as 0, so it sorts before any positive id.
        val t1 = o1.associationId?.toLong() ?: 0L
        val t2 = o2.associationId?.toLong() ?: 0L
        return t1.compareTo(t2)
    }
}
