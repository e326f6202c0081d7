package pt.iservices.ismedia.helpers.logger

/**
 * A log code whose value is written as the entry's "type".
 */
interface StandardLogCode {
    val value: String
}
