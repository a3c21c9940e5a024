package net.pelvora.lts

/**
 * Lts 场景响应
 */
data class LtsScenarioResponse(
  val dataVersion: String,
  val result: List<LtsScenarioItem>
)
