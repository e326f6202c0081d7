/*
 * Holds one remote command as the app tracks it, with a mutable state and output path. Both
 * secondary constructors start the command as PENDING.
 */
package pt.iservices.ismedia.helpers.command

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pt.iservices.ismedia.helpers.enum_.CommandState
import pt.iservices.ismedia.ws.model.Command

class AppCommand(
    val id            : Int,
    val commandKey    : String,
    var state         : CommandState,
    var createdAt     : String,
    var extraValue    : String,
    var outputFilePath: String? = null
){
    /**
     * Parses commandId to Int and uses 0 for null or non-numeric text, so "12" gives 12 and "abc"
     * gives 0. It stamps the current time when the server sent no createdAt.
     */
    constructor(command: Command): this(
        command.commandId?.toIntOrNull() ?: 0,
        command.commandKey ?: "",
        CommandState.PENDING,
        command.createdAt ?: AppCommand.formater.format(Date()),
        command.commandValue ?: ""
    )

    constructor(
        id            : Int,
        commandKey    : String,
        extraValue    : String = ""
    ) : this(
        id,
        commandKey,
        CommandState.PENDING,
        formater.format(Date()),
        extraValue
    )


    /**
     * Recomputed from commandKey on every read.
     */
    val commandCode: CommandCode
        get() = CommandCode.toEnum(commandKey)

    override fun toString(): String {
        return "CommandEntry { id: `${this.id}`, commandKey: `${this.commandKey}`, state: `${this.state}`, createdAt: `${this.createdAt}`, extraValue: `${this.extraValue}`, outputFilePath: `${this.outputFilePath}` }"
    }

companion object {
        /**
         * The getter builds a fresh SimpleDateFormat on each access, so no formatter instance is
         * shared between threads.
         */
        private val formater get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault() )
    }
}
