package net.pelvora.lts

/**
 * Region fields here are plain name strings, unlike the code-bearing LtsAddressRegion.
 */
data class LtsIpResult (
	val country: String, // 国家
	val province: String, // 省
	val city: String, // 市
	val district: String, // 区
	val point: LtsPoint
)
