package net.pelvora.lts

/**
 * Lts 地点搜索参数
 */
data class LtsPlaceSearchOptions(
  val name: String,
  val city: String? = null,
  val code: String? = null,
  val page: Int = 1,
  val count: Int = 20
)
