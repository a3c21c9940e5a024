/*
 * Searches near point within radius; name and category are optional, and from, page and count
 * default to 3, 1 and 20.
 */
package net.pelvora.lts

data class LtsNearbySearchOptions(
    val point: LtsPoint,
    val radius: Int,
    val name: String? = null,
    val category: String? = null,
    val from: Int = 3,
    val page: Int = 1,
    val count: Int = 20
)
