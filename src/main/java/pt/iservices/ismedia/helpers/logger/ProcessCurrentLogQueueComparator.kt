/*
 * Sorts files by name in case-sensitive string order, so "log10" precedes "log9".
 */
package pt.iservices.ismedia.helpers.logger

import java.io.File

internal class ProcessCurrentLogQueueComparator : Comparator<File> { override fun compare(a: File, b: File) = compareValues(a.name, b.name) }
