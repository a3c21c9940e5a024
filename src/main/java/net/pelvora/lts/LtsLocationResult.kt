/*
 * Combines a name, LtsPoint and LtsAddress; source defaults to "unknown" and diagnostics to an
 * all-default LtsLocationDiagnostics.
 */
package net.pelvora.lts

data class LtsLocationResult(
    val name: String,
    val point: LtsPoint,
    val address: LtsAddress,
    val source: String = "unknown",
    val diagnostics: LtsLocationDiagnostics = LtsLocationDiagnostics()
)
