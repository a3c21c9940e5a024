package net.pelvora.lts

/**
 * Lts 场景结果
 */
data class LtsScenarioItem(
  val adcode: String,
  val province: String,
  val city: String?,
  val district: String?,
  val level: Int,
  val location: LtsPoint,
  val polygon: List<List<Double>>?
)
