/*
 * Reads a text file line by line. `open` must be called before `readln`; otherwise `readln` throws
 * TangramException. `readln` returns null at end of file. Read and open failures are rethrown as
 * TangramException, with the filename in the message. `close` does nothing if the file was never
 * opened.
 */
package tangram

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.Charset

class TextReader(val filename: String) {
    private var reader: BufferedReader? = null

    private fun title(): String { return "TextReader, file=$filename" }

    @JvmOverloads
    fun open(charset: Charset = Charsets.UTF_8) {
        try {
            val file = File(filename)
            val size = 8192
            val reader: Reader = InputStreamReader( FileInputStream(file), charset)
            this.reader = if (reader is BufferedReader) reader else BufferedReader(reader, size)
        } catch (e: Exception) {
            throw TangramException(title() + ", open file", e)
        }
    }

    /**
     * Returns the next line without its terminator, or null once the file is exhausted.
     */
    fun readln(): String? {
        if (reader == null) {
            throw TangramException(title() + ", call open() before read")
        }
        try {
            return reader?.readLine()
        } catch (e: Exception) {
            throw TangramException(title() + ", read from file", e)
        }
    }

    /**
     * Does nothing when `open` was never called.
     */
    fun close() { reader?.close() }
}
