package net.pelvora.lts

/**
 * Lts 场景地点搜索响应
 */
data class LtsScenarioSearchResponse(
  val dataVersion: String,
  val result: List<LtsScenarioSearchItem>
)
