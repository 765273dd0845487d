/*
 * Unit tests for small text helpers: joining non-empty parts, stripping HTML, removing accents,
 * and comparing strings that may be null.
 */
package com.drareren.startechup.jfe2021.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFormatterTest {
    @Test
    fun joinNonEmptySkipsNullAndEmptyItems() {
        assertEquals("a, b", TextFormatter.INSTANCE.joinNonEmpty("a", null, "", "b"))
        // When every item is null or empty the result is null, not an empty string.
        assertNull(TextFormatter.INSTANCE.joinNonEmpty(null, ""))
    }

    @Test
    fun fromHtmlDropsMarkupAndKeepsEmptyInput() {
        assertEquals("Room A & B", TextFormatter.INSTANCE.fromHtml("<b>Room A</b> &amp; B"))
        assertEquals("", TextFormatter.INSTANCE.fromHtml(""))
        assertNull(TextFormatter.INSTANCE.fromHtml(null))
    }

    @Test
    fun stripDiacriticsRemovesAccentsOnly() {
        assertEquals("Cecile Muller", DiacriticsKt.stripDiacritics("Cécile Müller"))
        // ø is a letter of its own rather than a base letter with an accent, so it is kept.
        assertEquals("Søren", DiacriticsKt.stripDiacritics("Søren"))
    }

    @Test
    fun equalStringsIsFalseForNullFirst() {
        // A null first argument gives false even when the second is also null.
        assertEquals(false, Checks.INSTANCE.equalStrings(null, null))
        assertEquals(true, Checks.INSTANCE.equalStrings("x", "x"))
    }
}
