/*
 * Sorts channels by numeric display type, in ascending order.
 */
package pt.iservices.ismedia.helpers

import pt.iservices.ismedia.ws.model.Channel

internal class DisplayTypeComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        // A missing or non-numeric type becomes 99, so "abc" sorts after "3".
        val t1 = o1.displayType?.toIntOrNull() ?: 99
        val t2 = o2.displayType?.toIntOrNull() ?: 99
        return t1.compareTo(t2)
    }
}
