package net.pelvora.lts

/**
 * Pairs a numeric error code with a human-readable message.
 */
data class LtsError (
	val code: Int, // 错误代码
	val msg: String // 错误消息
)
