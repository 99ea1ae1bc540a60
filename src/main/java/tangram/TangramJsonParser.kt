/*
 * A hand-written JSON reader that turns text into a DataBuffer of fields. nextUnit is the
 * tokenizer: it skips whitespace, records where the token starts in position, stores its kind in
 * type and its text in value, and moves idx past it. getObject, getArray and getValue recurse over
 * these shared fields, each starting from the token nextUnit read last. Strings stay strings,
 * numbers become BigDecimal, nested objects become DataBuffer and arrays become ArrayList. Because
 * parsing state lives in the instance, one instance must not parse two texts at the same time.
 */
package tangram

import kotlin.math.min

class TangramJsonParser {

    enum class Type {STRING, NUMBER, OBJSTART, OBJEND, ARRSTART, ARREND, TRUE, FALSE, NULL, COLON, COMMA, NONE, UNKNOWN, END}

    val DOUBLE_QUOTE = '\"'
    val BACKSLASH = '\\'
    var throwException: Boolean = false
    var errorText: String = ""

    private var text: String = ""
    private var len: Int = 0
    private var idx: Int = 0
    private var position: Int = 0       // position of last read symbol
    private var type: Type = Type.NONE
    private var value: String = ""


    @Throws(Exception::class)
    fun parse(jsontext: String): DataBuffer {
        text = jsontext
        idx = 0
        position = 0
        len = jsontext.length
        nextUnit()
        // Empty or whitespace-only input gives an empty DataBuffer instead of an error.
        if (type == Type.END) return DataBuffer()
        if (type != Type.OBJSTART) throwJsonError("JSON data start, expected {, found " + value)
        return getObject()
    }

    @Throws(Exception::class)
    private fun throwJsonError(errorText: String) {
        // Shows at most 80 characters of the text, starting at the offending token.
        val lenToDisplay = min(len - position, 80)
        val errorMessage = "JSON parsing error at position $idx:\n${text.substring(position, position + lenToDisplay)}\n$errorText"
        throw Exception(errorMessage)
    }

    private fun nextUnit(): Type {
        value = ""
        // Defaults to END, so running out of text reports the end of input.
        type = Type.END
        if (!skipWhiteSpace()) return type
        position = idx
        val c = text[idx]
        if (c == '{') {
            type = Type.OBJSTART; value = c.toString(); idx++
        } else if (c == '}') {
            type = Type.OBJEND; value = c.toString(); idx++
        } else if (c == '[') {
            type = Type.ARRSTART; value = c.toString(); idx++
        } else if (c == ']') {
            type = Type.ARREND; value = c.toString(); idx++
        } else if (c == ':') {
            type = Type.COLON; value = c.toString(); idx++
        } else if (c == ',') {
            type = Type.COMMA; value = c.toString(); idx++
        } else if (c == DOUBLE_QUOTE) {
            type = Type.STRING; value = getString()
        } else if (c in '0'..'9' || c == '-') {
            type = Type.NUMBER; value = getNumber()
        } else type= getTrueFalseNull()
        return type
    }

    private fun skipWhiteSpace(): Boolean {
        while (idx < len) {
            if (!text[idx].isWhitespace()) return true
            idx++
        }
        return false
    }

    private fun getString(): String {
        val result = StringBuilder()
        // Skips the opening quote. The loop consumes the closing quote, or stops at the end of
        // text if there is none.
        idx++
        while (idx < len) {
            val c: Char = text[idx++]
            if (c == DOUBLE_QUOTE) break
            if (c == BACKSLASH && idx < len) {
                val c1: Char = text[idx++]
                result.append(when (c1) {
                    't' -> '\t'
                    'r' -> '\r'
                    'n' -> '\n'
                    'b' -> '\b'
                    'f' -> '\u000C'
                    'u' -> text.substring(idx, min(idx + 4, len)).also { idx += it.length }.toInt(16).toChar()
                    else -> c1
                })
            } else result.append(c)
        }
        return result.toString()
    }

    private fun getNumber(): String {
        val idxBegin = idx
        // Takes the longest run of number characters without checking their order, so -1-2 is one
        // token; getValue turns text that BigDecimal cannot read into null.
        while (idx < len && "-+0123456789.eE".contains(text[idx])) idx++
        return text.substring(idxBegin, idx)
    }

    private fun getTrueFalseNull(): Type {
        val word = StringBuilder()
        // A word ends at whitespace, a structural character or a quote.
        while (idx < len && !(text[idx].isWhitespace() || "{}[]:,\"".contains(text[idx]))) word.append(text[idx++])
        value = word.toString()
        return when (value.lowercase()) {
            "true" -> Type.TRUE
            "false" -> Type.FALSE
            "null" -> Type.NULL
            else -> Type.UNKNOWN
        }
    }

    @Throws(Exception::class)
    private fun getObject(): DataBuffer {
        val result = DataBuffer()
        nextUnit()
        // Each pass must start on a field name. After the value, the next token is read and at
        // most one comma is skipped, so fields without a comma between them are still accepted.
        // End of text leaves type as END and fails the field-name check.
        while (type != Type.OBJEND) {
            if (type != Type.STRING) throwJsonError("expected \"field-name\" found " + value)
            val field: String = value
            nextUnit()
            if (type != Type.COLON) throwJsonError("expected : found " + value)
            nextUnit()
            val data: Any? = getValue()
            result.put(field, data)
            nextUnit()
            if (type == Type.COMMA) nextUnit()
        }
        return result
    }

    @Throws(Exception::class)
    private fun getArray(): ArrayList<Any?> {
        val array = ArrayList<Any?>()
        nextUnit()
        // Same loop as getObject: [] ends at once, and a comma before ] is passed over.
        while (type != Type.ARREND) {
            val data = getValue()
            array.add(data)
            nextUnit()
            if (type == Type.COMMA) nextUnit()
        }
        return array
    }

    @Throws(Exception::class)
    private fun getValue(): Any? {
        return when (type) {
            Type.STRING -> value
            Type.TRUE -> true
            Type.FALSE -> false
            Type.NULL -> null
            // Number text that BigDecimal cannot read yields null rather than an error.
            Type.NUMBER -> value.toBigDecimalOrNull()
            Type.OBJSTART -> getObject()
            Type.ARRSTART -> getArray()
            else -> throwJsonError("VALUE: expected string/number/object/array/true/false/null, found " + value)
        }
    }
}
