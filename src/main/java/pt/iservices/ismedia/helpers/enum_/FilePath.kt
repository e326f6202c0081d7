/*
 * Enumerates whether a file path is known or unknown, each constant carrying a lowercase label.
 */
package pt.iservices.ismedia.helpers.enum_

enum class FilePath(type: String) {
    UNKNOWN("unknown"),
    KNOWN("known")
}
