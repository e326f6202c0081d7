/*
 * Models a command sent by the server and parsed by Gson; the JSON field commandCode lands in the
 * raw string commandKey. The commandCode property turns that string into the CommandCode enum on
 * each read, clone copies all five fields into a new instance, and toString formats them for
 * logging.
 */
package pt.iservices.ismedia.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import pt.iservices.ismedia.helpers.command.CommandCode

class Command(
        @Expose
        @SerializedName("commandId")
        var commandId: String?,

        @Expose
        @SerializedName("commandCode")
        var commandKey: String?,

        @Expose
        @SerializedName("commandValue")
        var commandValue: String?,

        @Expose
        @SerializedName("executionDate")
        var executionDate: String?,

        @Expose
        @SerializedName("createdAt")
        var createdAt: String?

) {

        /**
         * Recomputed on every access, so a change to commandKey shows up immediately; how unknown
         * keys map depends on CommandCode.toEnum.
         */
        val commandCode: CommandCode
                get() = CommandCode.toEnum(commandKey)

        /**
         * Changing a field on the copy leaves the original untouched; both share the same
         * immutable String values.
         */
        fun clone(): Command {
                return Command(
                        commandId = commandId,
                        commandKey = commandKey,
                        commandValue = commandValue,
                        executionDate = executionDate,
                        createdAt = createdAt
                )
        }

        override fun toString(): String {
                return "Command { " +
                        "commandId: `$commandId`, " +
                        "commandCode: `$commandKey`, " +
                        "commandValue: `$commandValue`, " +
                        "executionDate: `$executionDate`, " +
                        "createdAt: `$createdAt` " +
                        "}"
        }
}
