/*
 * Holds a list of LtsPoint values as one result object.
 */
package net.pelvora.lts

data class LtsGeoconvResult (
	val list: List<LtsPoint>
)
