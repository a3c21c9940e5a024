package net.pelvora.lts

/**
 * A place category: its id and readable name.
 */
data class LtsCategory(
    val id: String,
    val name: String
)
