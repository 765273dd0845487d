/*
 * Setters only store; build reads every field in a fixed order and skips the null ones, so setters
 * may come in any order and build may run again. Values are appended as given, so any markup in
 * them stays markup.
 */
package com.drareren.startechup.jfe2021.device

import com.drareren.startechup.jfe2021.repository.local.model.CoAuthors

/**
 * Builds the HTML page a WebView shows: a heading, a code, the co-authors, the author and theme
 * notes, label and value pairs (pairs with no value are left out), then any given content.
 */
class HtmlBuilder {
    private var content: String? = null
    private var heading: String? = null
    private var code: String? = null
    private var coAuthors: List<CoAuthors>? = null
    private var author: String? = null
    private var theme: String? = null
    /**
     * Empty until setFields, so build adds no label and value pairs by default.
     */
    private var fields: Array<out String?> = emptyArray()

    fun setContent(content: String?) {
        this.content = content
    }

    fun setHeading(heading: String?) {
        this.heading = heading
    }

    fun setCode(code: String?) {
        this.code = code
    }

    fun setCoAuthors(coAuthors: List<CoAuthors>?) {
        this.coAuthors = coAuthors
    }

    fun setAuthor(author: String?) {
        this.author = author
    }

    fun setTheme(theme: String?) {
        this.theme = theme
    }

    /** Labels and values in turn: label, value, label, value... */
    fun setFields(fields: Array<out String?>) {
        this.fields = fields
    }

    fun build(): String = buildString {
        append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head><body>")
        heading?.let { append("<h2>").append(it).append("</h2>") }
        code?.let { append("<p><b>").append(it).append("</b></p>") }
        // An empty list adds no paragraph; each co-author is written as first name, a space and
        // last name, joined by commas.
        coAuthors?.takeIf { it.isNotEmpty() }?.let { authors ->
            append("<p>").append(authors.joinToString(", ") { "${it.firstName} ${it.lastName}" }).append("</p>")
        }
        author?.let { append("<p><i>").append(it).append("</i></p>") }
        theme?.let { append("<p><i>").append(it).append("</i></p>") }
        // With an odd count the last label has no value and is dropped, e.g. Room, A1, Chair,
        // null, Track yields only the Room paragraph. Kept chunks always have two items, so the
        // destructuring never fails.
        fields.toList().chunked(2).filter { !it.getOrNull(1).isNullOrEmpty() }.forEach { (label, value) ->
            append("<p><b>").append(label.orEmpty()).append("</b><br/>").append(value).append("</p>")
        }
        content?.let { append(it) }
        append("</body></html>")
    }
}
