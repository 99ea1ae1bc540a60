/*
 * Builds indented XML, either into an internal StringBuilder or straight into a supplied Writer.
 * `toString` returns only the internal buffer, so it stays empty when a Writer is given.
 * `tagBegin` pushes a name on a stack and `tagEnd` pops it, so calls must be balanced; indentation
 * is two spaces per open tag. `tag` writes one-line elements and recurses into DataBuffer values.
 * Values pass through `formatData`, which escapes strings and formats dates with a settable
 * pattern.
 */
package tangram

import java.io.Writer
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class TangramXmlWriter(val writer: Writer? = null) {
    private val TITLE = "TangramXmlWriter"

    var skipEmpty = true // when true, empty values will be ignored
    var endOfLine = "\r\n"
    private val buffer = StringBuilder()
    /**
     * Stack of open element names; its size is the current indent depth.
     */
    private val tags = ArrayList<String>()

    override fun toString(): String {
        return buffer.toString()
    }

    private fun append(c: Char) {
        if (writer != null) {
            writer.append(c)
        } else {
            buffer.append(c)
        }
    }

    private fun append(s: String) {
        if (writer != null) {
            writer.append(s)
        } else {
            buffer.append(s)
        }
    }

    private fun indent() {
        append("  ".repeat(tags.size))
    }

    /**
     * Replaces the five XML special characters; for example, `a<b & "c"` becomes `a&lt;b &amp;
     * &quot;c&quot;`.
     */
    private fun textEscape(value: String): String {
        val result = StringBuilder()
        val length = value.length

        for (i in 0 until length) {
            when (val c = value[i]) {
                '"' -> result.append("&quot;")
                '\'' -> result.append("&apos;")
                '&' -> result.append("&amp;")
                '<' -> result.append("&lt;")
                '>' -> result.append("&gt;")
                else -> result.append(c)
            }
        }
        return result.toString()
    }


    private var datePattern: String? = null
    // use one of: java.time.format.DateTimeFormatter.ISO_LOCAL_DATE
    // to create another: DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private var dateFormat: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    fun getDatePattern(): String? { return datePattern }
    /**
     * Null restores ISO dates such as 2020-01-31; a malformed pattern makes `ofPattern` throw
     * IllegalArgumentException.
     */
    fun setDatePattern(value: String?) {
        datePattern = value
        dateFormat = if (value != null) {
            DateTimeFormatter.ofPattern(value)
        } else {
            DateTimeFormatter.ISO_LOCAL_DATE // revert to default
        }
    }

    /**
     * Only strings are escaped; the other types are written with `toString` as they stand.
     */
    internal fun formatData(data: Any?): String {
        return when (data) {
            null       -> "" // NULL value becomes ""
            is Boolean -> if (data) "true" else "false"
            is String  -> textEscape(data)
            is Int     -> data.toString()
            is BigDecimal -> data.toString()
            is Double  -> data.toString()
            is LocalDate -> data.format(dateFormat)
            else       -> data.toString() // TODO: check for invalid tag value types ?
        }
    }

    /**
     * Writes a leading space and a trailing space after each pair; for example, one entry id=1
     * gives ` id="1" `.
     */
    private fun formatAttributes(attributes: DataBuffer): String {
        val result = StringBuilder()
        result.append(' ')
        attributes.forEach { key, value ->
            result.append("$key=\"${formatData(value)}\" ")
        }
        return result.toString()
    }

    fun init(): StringBuilder {
        // Clears only the buffer; the open-tag stack and the settings are kept.
        return buffer.clear()
    }

    fun newLine() {
        append(endOfLine)
    }

    @JvmOverloads
    fun tagBegin(name: String, attributes: String? = null) {
        // The attribute text is inserted raw, without escaping.
        val attrText = if (attributes != null) ' ' + attributes else ""
        indent()
        append("<$name$attrText>")
        newLine()
        tags.add(name)
    }

    fun tagEnd() {
        // An unbalanced `tagEnd` writes an error line into the output instead of throwing.
        if (tags.isEmpty()) {
            append("$TITLE ERROR: misplaced tagEnd")
            newLine()
            return
        }
        val tag = tags.removeAt( tags.lastIndex)
        indent()
        append("</$tag>")
        newLine()
    }

    @JvmOverloads
    fun tag(name: String, value: Any?, attributes: String? = null) {
        val attrText = if (attributes != null) ' ' + attributes else ""
        // Only null or the empty string counts as empty here; a self-closing tag is written just
        // when `skipEmpty` is false.
        if (value == null || value == "") {
            if (!skipEmpty) {
                indent()
                append("<$name$attrText/>")
                newLine()
            }
            return
        }
        // when value is a DataBuffer → write each entry as a child tag between tagBegin and tagEnd
        if (value is DataBuffer) {
            // Children are written without attributes, and each goes through `tag`, so empty
            // entries also follow `skipEmpty`.
            tagBegin(name, attributes)
            for (item in value.entries) {
                tag(item.key, item.value)
            }
            tagEnd()
            return
        }
        indent()
        append("<$name$attrText>")
        append(formatData(value))
        append("</$name>")
        newLine()
    }

}
