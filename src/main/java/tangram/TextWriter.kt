/*
 * Writes text to a file that is created or truncated when the object is constructed. Output goes
 * through an 8 KB buffer, and there is no flush method, so text is only certain to reach the file
 * after `close`. `writeln` always ends lines with "\n", whatever the platform. Create and write
 * failures are rethrown as TangramException, with the filename in the message.
 */
package tangram

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.Charset

class TextWriter(val filename: String, charset: Charset = Charsets.UTF_8) {
    private val writer: BufferedWriter

    init {
        try {
            val file = File(filename)
            val size = 8192
            val writer: Writer = OutputStreamWriter( FileOutputStream(file), charset)
            this.writer = if (writer is BufferedWriter) writer else BufferedWriter(writer, size)
        } catch (e: Exception) {
            throw TangramException(title() + ", create file", e)
        }
    }

    private fun title(): String { return "TextWriter, file=$filename" }

    /**
     * For example, `writeln("a")` then `write("b")` leaves "a\nb" in the file.
     */
    fun writeln(text: String) {
        try {
            writer.write(text)
            writer.write("\n")
        } catch (e: Exception) {
            throw TangramException(title() + ", write to file", e)
        }
    }

    fun write(text: String) {
        try {
            writer.write(text)
        } catch (e: Exception) {
            throw TangramException(title() + ", write to file", e)
        }
    }

    /**
     * Closing the BufferedWriter flushes the buffered text; if it is skipped, the last writes may
     * never reach the file.
     */
    fun close() { writer.close() }
}
