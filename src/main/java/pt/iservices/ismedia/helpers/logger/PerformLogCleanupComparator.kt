/*
 * Orders files ascending by last-modified time, so the oldest come first.
 */
package pt.iservices.ismedia.helpers.logger

import java.io.File

internal class PerformLogCleanupComparator : Comparator<File> { override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified()) }
