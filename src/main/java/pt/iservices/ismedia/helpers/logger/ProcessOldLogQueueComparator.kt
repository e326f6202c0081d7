/*
 * Orders files ascending by name as plain strings, comparing character by character.
 */
package pt.iservices.ismedia.helpers.logger

import java.io.File

internal class ProcessOldLogQueueComparator : Comparator<File> { override fun compare(a: File, b: File) = compareValues(a.name, b.name) }
