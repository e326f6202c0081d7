package pt.iservices.ismedia.helpers.listeners

/**
 * No channel is passed, so the implementer picks the next available one itself.
 */
interface DisplayNextChannel {
    /**
     * Missão: Notifica quando deve mostrar o próximo canal disponível.
     */
    fun onDisplayNextChannel()
}
