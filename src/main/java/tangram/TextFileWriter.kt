/*
 * Wraps a file as a `java.io.Writer`, so that it can be passed to code that writes to any Writer.
 * The file is created or truncated when the object is constructed. Text goes through an 8 KB
 * buffer. The base Writer class routes its other write methods into the overridden char-array
 * write. Failures on create and write are wrapped in TangramException, with the filename in the
 * message.
 */
package tangram

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.Charset

class TextFileWriter @JvmOverloads constructor(val filename: String, charset: Charset = Charsets.UTF_8) : Writer() {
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

    override fun write(cbuf: CharArray, off: Int, len: Int) {
        try {
            writer.write(cbuf, off, len)
        } catch (e: Exception) {
            throw TangramException(title() + ", write to file", e)
        }
    }

    /**
     * Flush and close are not wrapped, so their exceptions reach the caller unchanged.
     */
    override fun flush() { writer.flush() }
    override fun close() { writer.close() }
}
