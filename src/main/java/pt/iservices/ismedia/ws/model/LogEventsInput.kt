/*
 * Pairs a MAC address with the list of log events sent.
 */
package pt.iservices.ismedia.ws.model

class LogEventsInput(val macAddress: String? = "", val logs: List<Event>? = null)
