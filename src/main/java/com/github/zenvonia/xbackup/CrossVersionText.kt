/*
 * Represents text as a tree: literal strings, translation keys with text arguments, ordered lists
 * of texts, and text paired with a command string and optional hover text.
 */
package com.github.zenvonia.xbackup

sealed class CrossVersionText {
    data class LiteralText(val text: String) : CrossVersionText()
    data class TranslatableText(
        val key: String,
        val args: List<CrossVersionText>,
    ) : CrossVersionText() {
        constructor(key: String, vararg args: CrossVersionText) : this(key, args.toList())
        /**
         * Each plain string argument is wrapped in a LiteralText, so callers can pass raw strings
         * without building nodes.
         */
        constructor(key: String, vararg args: String) : this(key, args.map { LiteralText(it) })
        constructor(key: String) : this(key, emptyList())
    }

    data class CombinedText(
        val texts: List<CrossVersionText>,
    ) : CrossVersionText() {
        constructor(vararg texts: CrossVersionText) : this(texts.toList())
    }

    data class ClickableText(
        val text: CrossVersionText,
        val command: String,
        val hover: CrossVersionText? = null,
    ) : CrossVersionText()
}
