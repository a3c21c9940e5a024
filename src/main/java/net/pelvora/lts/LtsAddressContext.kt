package net.pelvora.lts

/**
 * Every level from country down to township is required and non-null.
 */
data class LtsAddressContext(
	val country: LtsAddressRegion, // 所在国家
	val province: LtsAddressRegion, // 所在省
	val city: LtsAddressRegion, // 所在市
	val district: LtsAddressRegion, // 所在区县
	val township: LtsAddressRegion // 所在街道
)
