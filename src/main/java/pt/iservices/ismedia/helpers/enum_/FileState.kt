package pt.iservices.ismedia.helpers.enum_

/**
 * Each check matches exactly one constant, and isKnown is false only for UNKNOWN, so at most one
 * specific check can be true.
 */
enum class FileState
{
    AVAILABLE,

    DOWNLOADABLE,

    NOT_AVAILABLE,

    NOT_PLAYABLE,
    UNKNOWN;

    /**
     * Verifica se o ficheiro está disponível
     */
    val isAvailable
        get() = this == AVAILABLE

    /**
     * Verifica se o ficheiro pode ser descarregado
     */
    val isDownloadable
        get() = this == DOWNLOADABLE

    /**
     * Verifica se o ficheiro não está disponível
     */
    val isNotAvailable
        get() = this == NOT_AVAILABLE

    /**
     * Verifica se o ficheiro não pode ser reproduzido
     */
    val isNotPlayable
        get() = this == NOT_PLAYABLE

    /**
     * Verifica se o estado é conhecido
     */
    val isKnown
        get() = this != UNKNOWN
}
