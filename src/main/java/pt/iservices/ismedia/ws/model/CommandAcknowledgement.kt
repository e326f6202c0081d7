/*
 * Holds the result reported for one command, tied to a machine by machineId; toString labels it
 * AcknowledgeInput for logs.
 */
package pt.iservices.ismedia.ws.model

class CommandAcknowledgement(val commandId: String?, val commandCode: String?, val commandResult: String?, val machineId: Long?) {
        override fun toString(): String {
                return "AcknowledgeInput { " +
                        "commandId: `$commandId`, " +
                        "commandCode: `$commandCode`, " +
                        "commandResult: `$commandResult`, " +
                        "machineId: `$machineId` " +
                        "}"
        }
}
