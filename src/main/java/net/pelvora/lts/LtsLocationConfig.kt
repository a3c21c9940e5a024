/*
 * Bundles a once flag, false by default, with a required success callback and an optional,
 * null-by-default error callback.
 */
package net.pelvora.lts

data class LtsLocationConfig(
    val once: Boolean = false,
    val onSuccess: (LtsLocationResult) -> Unit,
    val onError: ((LtsError) -> Unit)? = null
)
