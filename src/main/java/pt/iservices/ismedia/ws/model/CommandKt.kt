/*
 * Wraps server commands as AppCommand objects; an empty list, or any exception thrown while
 * wrapping, yields an empty list, so one failure drops the whole batch.
 */
@file:JvmName("CommandKt")

package pt.iservices.ismedia.ws.model

import pt.iservices.ismedia.helpers.command.AppCommand
import timber.log.Timber

fun List<Command>.toAppCommandList(): List<AppCommand> {
        if (this.isEmpty()) {
                return emptyList()
        }

        try {
                return map { command: Command -> AppCommand(command = command) }
        } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
                return emptyList()
        }
}
