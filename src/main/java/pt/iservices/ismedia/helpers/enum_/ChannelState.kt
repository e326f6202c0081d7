package pt.iservices.ismedia.helpers.enum_

/**
 * UNKNOWN is the only value isKnown rejects; every other check below matches exactly one constant,
 * so no two checks are ever true together.
 */
enum class ChannelState
{
    NOT_AVAILABLE,

    OUTDATED,

    EQUAL,

    READY_TO_PLAY,

    REMOVED,
    UNKNOWN;

    /**
     * Verifica se o canal não está disponível
     */
    val isNotAvailable
        get() = this == NOT_AVAILABLE

    /**
     * Verifica se o canal está pronto a reproduzir
     */
    val isReady
        get() = this == READY_TO_PLAY

    /**
     * Verifica se o canal foi removido
     */
    val isRemoved
        get() = this == REMOVED

    /**
     * Verifica se o canal está igual
     */
    val isEqual
        get() = this == EQUAL

    /**
     * Verifica se o canal está desatualizado
     */
    val isOutdated
        get() = this == OUTDATED

    /**
     * Verifica se o estado é conhecido
     */
    val isKnown
        get() = this != UNKNOWN
}
