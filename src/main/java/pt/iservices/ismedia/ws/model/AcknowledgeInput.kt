/*
 * Request body for acknowledging a command; machineId defaults to the current machine's id, or
 * null when that id is missing or not numeric.
 */
package pt.iservices.ismedia.ws.model

import pt.iservices.ismedia.iSMedia

class AcknowledgeInput (
    val commandId: String? = "",
    val commandCode: String? = "",
    val commandResult: String? = "",
    val machineId: Long? = iSMedia.instance.machineInfo?.machineId?.toLongOrNull()
)
