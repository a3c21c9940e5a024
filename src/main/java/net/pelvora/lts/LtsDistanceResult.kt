/*
 * Wraps a list of distance values as a single result object.
 */
package net.pelvora.lts

data class LtsDistanceResult (
	val list: List<Double> // 距离列表
)
