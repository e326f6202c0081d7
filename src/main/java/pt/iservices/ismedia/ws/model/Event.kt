/*
 * Holds one log entry's date, message, type and stack trace.
 */
package pt.iservices.ismedia.ws.model

class Event(var logDate: String?="", var message: String?="", var type: String? = "", var stackTrace: String? = "")
