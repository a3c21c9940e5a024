package net.pelvora.lts

/**
 * Each region level carries a readable name and a separate code string.
 */
data class LtsAddressRegion(
	val name: String, // 名称
	val code: String // 代码
)
