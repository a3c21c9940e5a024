package net.pelvora.lts

/**
 * Lts 坐标点
 */
data class LtsPoint(
  val lng: Double,
  val lat: Double
)
