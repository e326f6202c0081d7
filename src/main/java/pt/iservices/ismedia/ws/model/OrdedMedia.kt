/*
 * Attaches an order number, defaulting to zero, to a Media value.
 */
package pt.iservices.ismedia.ws.model

class OrdedMedia (
    val order: Int? = 0,
    val media: Media
)
