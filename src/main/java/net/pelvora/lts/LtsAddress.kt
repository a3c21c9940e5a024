/*
 * Pairs an address name with its country-to-township region hierarchy.
 */
package net.pelvora.lts

data class LtsAddress(
	val name: String, // 名称
	val context: LtsAddressContext // 完整地址上下文
)
