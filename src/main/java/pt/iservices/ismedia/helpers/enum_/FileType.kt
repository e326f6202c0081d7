package pt.iservices.ismedia.helpers.enum_

/**
 * Tipos de ficheiro
 */
enum class FileType
{
    // toEnum matches these names as written, ignoring case, so renaming a constant changes which
    // strings map to it.
    Imagem,

    Video,

    Site,

    Youtube,
    Unknown;

    /**
     * Verifica se o tipo é conhecido
     */
    val isKnown
        get() = this != Unknown

    /**
     * Verifica se o ficheiro é uma imagem
     */
    val isImage
        get() = this == Imagem

    /**
     * Verifica se o ficheiro é um vídeo
     */
    val isVideo
        get() = this == Video

    /**
     * Verifica se o ficheiro é um site
     */
    val isWebSite
        get() = this == Site

    /**
     * Verifica se o ficheiro é um vídeo do Youtube
     */
    val isYoutube
        get() = this == Youtube

    // toEnum never throws: null or any unmatched string gives Unknown. For example "video" and
    // "VIDEO" both give Video, and "Image" gives Unknown.
    companion object
    {
        /**
         * Converte o valor de [value]
         * @param value o valor recebido para conversão
         */
        fun toEnum(value: String?): FileType
        {
            //Verifica se o valor é null
            if (value == null) return Unknown
            //Procura o tipo pelo nome, ignorando maiúsculas/minúsculas
            return values().firstOrNull { it.name.equals(value, ignoreCase = true) }
                    ?: Unknown
        }
    }
}
