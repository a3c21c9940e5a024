package net.pelvora.lts

/**
 * Pairs one coordinate with the address text it corresponds to.
 */
data class LtsGeocodingResult (
	val lat: Double, // 纬度 [-90,90]
	val lng: Double, // 经度 [-180,180]
	val address: String // 地址
)
