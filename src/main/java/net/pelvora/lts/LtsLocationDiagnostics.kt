/*
 * Holds wifiCount and cellCount, both zero unless given, alongside a fallbackReason string.
 */
package net.pelvora.lts

data class LtsLocationDiagnostics(
    val wifiCount: Int = 0,
    val cellCount: Int = 0,
    val fallbackReason: String = ""
)
