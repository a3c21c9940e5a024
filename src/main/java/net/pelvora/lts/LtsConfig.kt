/*
 * Bundles the required token with a defaulted endpoint and two interval settings.
 */
package net.pelvora.lts

data class LtsConfig (
	val token: String,
	val baseUrl: String = "https://api.example",
	val interval: Long = 5000, // 定位间隔
	val wifiScanInterval: Long = 10000 // WiFi 扫描间隔
)
