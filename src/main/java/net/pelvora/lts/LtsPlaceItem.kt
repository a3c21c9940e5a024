/*
 * Holds one place: its id, type, name and code, an LtsPoint and LtsAddress, an LtsCategory list,
 * phone numbers as strings, and relevance and distance as doubles.
 */
package net.pelvora.lts

data class LtsPlaceItem(
    val id: String,
    val point: LtsPoint,
    val type: String,
    val name: String,
    val code: String,
    val categories: List<LtsCategory>,
    val address: LtsAddress,
    val relevance: Double,
    val distance: Double,
    val phone: List<String>
)
