package pt.iservices.ismedia.helpers.enum_

/**
 * Only UNKNOWN makes isKnown false, and it also makes isRemoved and isPlaying false.
 */
enum class PlaybackState
{
    REMOVED,
    PLAYING,
    UNKNOWN;

    /**
     * Retorna se foi removido
     */
    val isRemoved
        get() = this == REMOVED

    /**
     * Retorna se está a reproduzir
     */
    val isPlaying
        get() = this == PLAYING

    /**
     * Retorna se o estado é conhecido
     */
    val isKnown
        get() = this != UNKNOWN
}
