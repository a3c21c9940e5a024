package net.pelvora.lts

/**
 * Lts 场景地点搜索结果
 */
data class LtsScenarioSearchItem(
  val adcode: String,
  val name: String,
  val level: Int,
  val location: LtsPoint,
  val address: String,
  val polygon: List<List<Double>>?
)
