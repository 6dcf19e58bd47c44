/*
 * Checks that TranslatableText wraps each String argument in a LiteralText and that a key given
 * alone has an empty args list.
 */
package com.github.zenvonia.xbackup

import kotlin.test.Test
import kotlin.test.assertEquals

class CrossVersionTextTest {
    @Test
    fun stringArgumentsAreLiteralAndAKeyAloneHasNone() {
        assertEquals(listOf(CrossVersionText.LiteralText("world")), CrossVersionText.TranslatableText("key", "world").args)
        assertEquals(emptyList(), CrossVersionText.TranslatableText("key").args)
    }
}
