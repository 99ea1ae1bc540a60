/*
 * Builds indented JSON text in a StringBuilder and can push it to an OutputStreamWriter. Callers
 * open objects and arrays with blockBegin or arrayBegin, write entries with pair or value, and
 * close with blockEnd or arrayEnd. level drives indentation, and counters[level] counts the
 * entries written at that level so delimiter knows when a comma is due. flush writes the buffered
 * text and clears it, which lets resultset stream rows one by one. Begin and end calls must be
 * balanced, or indentation and commas come out wrong.
 */
package tangram

import java.io.IOException
import java.io.OutputStreamWriter
import java.math.BigDecimal

class TangramJsonWriter( val writer: OutputStreamWriter? = null) {

    var replaceNull = false
    val buffer: StringBuilder = StringBuilder()

    override fun toString() = buffer.toString()
    fun append(c: Char) = buffer.append(c)
    fun append(s: String) = buffer.append(s)

    fun init() = buffer.clear()

    fun levelInfo() = append("#$level")
    fun newLine() = append('\n')
    fun indent() = append("  ".repeat(level))
    fun quote() = append('\"')
    fun assign() = append(':')
    fun comma() = append(", ")

    private var level = 0    // indentation level
    private val MAX_LEVEL = 63
    /**
     * Index 0 is the top level. levelUp resets the count of the new level, so each block starts
     * without a leading comma.
     */
    private val counters = IntArray(MAX_LEVEL+1)

    fun levelUp() {
        // Past 63 levels, or below 0 in levelDown, the level stays unchanged and only an error is
        // logged, so writing continues.
        if (level >= MAX_LEVEL) {Log.error("JSON writer, indentation level exceeded maximum $MAX_LEVEL"); return}
        level++
        counters[level] = 0
    }

    fun levelDown() {
        if (level <= 0) {Log.error("JSON writer, indentation level < 0"); return}
        level--
    }

    fun delimiter()  {

        // The first entry in a block writes only a newline. The second writes ", " and then a
        // newline, so the comma ends the previous line.
        if (counters[level] > 0) comma()
        counters[level]++
        newLine()
    }

    fun begin() = blockBegin()

    fun end() = blockEnd()

    @JvmOverloads
    fun blockBegin(key: String = "") {
        // At level 0 no comma or newline comes before the opening brace.
        if (level > 0) delimiter()
        // A non-empty key puts the quoted name and colon on their own line above the brace.
        if (key != "") {indent(); text(key); assign(); newLine()}
        indent(); append("{")
        levelUp()
    }

    fun blockEnd()  {
        // levelDown runs before indent, so the closing brace lines up with the parent level.
        newLine(); levelDown(); indent(); append("}")
    }

    @JvmOverloads
    fun arrayBegin(name: String = "") {
        // Unlike blockBegin, this always writes a delimiter and a quoted name with a colon, even
        // when the name is empty.
        delimiter()
        indent(); text(name); assign(); newLine(); indent(); append("[")
        levelUp()
    }

    fun arrayEnd() {
        newLine(); levelDown(); indent(); append("]")
    }

    fun unicode(c: Char) = "\\u" + String.format("%04X", c.code)

    fun escape(value: String) {
        val len = value.length - 1
        for (i in 0..len) {
            val c = value[i]
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\b' -> append("\\b")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c == '/' -> append("\\/")
                c < ' ' -> append(unicode(c))
                else -> append(c)
            }
        }

    }

    fun text(value: String) {
        quote(); escape(value); quote()
    }

    fun number(value:String) = append(value)
    fun number(value:Int) = append("$value")
    fun number(value:Double) = append("$value")
    fun number(value:BigDecimal) = append("$value")
    fun number(value:BigNumber) = append(value.toStringOrNull())

    fun value(data: Any?) {
        if (data == null) {
            // With replaceNull set, null is written as "" instead of the null literal.
            if (replaceNull) {text("")}
            else append("null")
            return
        }
        if (data is Boolean)  { append(data.toString()); return }
        if (data is String) {text(data); return}
        if (data is Int) {number(data); return}
        if (data is BigDecimal) {number(data); return}
        if (data is BigNumber) {number(data); return}
        if (data is Double) {number(data); return}
        // Any type not matched above is written as its toString text in quotes.
        text(data.toString())
    }

    fun pair(key: String, data: Any?) {
        delimiter()
        indent(); text(key); assign(); value(data)
    }

    @JvmOverloads
    fun map(data: HashMap<String, Any?>, name: String = "") {
        blockBegin(name)
        for (f in data.entries) pair(f.key, f.value)
        blockEnd()
    }

    fun array(data: List<Any?>, name: String) {
        arrayBegin(name)
        data.forEach {
            delimiter(); indent(); value(it)
        }
        arrayEnd()
    }

    @JvmOverloads
    @Throws(IOException::class)
    fun resultset(cmd: SQLcmd, name: String = "") {
        arrayBegin(name)
        // Each row becomes an unnamed object and is flushed at once, so the buffer holds one row
        // at a time. This needs the constructor's writer; without it, only an error is logged and
        // the text keeps growing.
        while (cmd.next()) {
            map(cmd.data)
            flush()
        }
        arrayEnd()
    }

    @Throws(IOException::class)
    fun flush(writer: OutputStreamWriter) {
        writer.write(toString())
        writer.flush()
        init()
    }

    @Throws(IOException::class)
    fun flush() {
        if (writer != null) {
            writer.write(toString())
            writer.flush()
            init()
        }
        else Log.error("TangramJsonWriter.flush: no writer defined in primary constructor")
    }

}
