/*
 * Small static helpers for scripts: the JVM temp directory path, an MD5 hex digest and a Base64
 * encoding of a string, and a console listing of all live threads.
 */
package tangram

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

object SYS {

    fun tempDirectory() = System.getProperty("java.io.tmpdir")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calcMD5(text: String): String {
        // Kotlin's toByteArray uses UTF-8, so the digest here and the Base64 output both depend on
        // the string's UTF-8 bytes.
        val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        // Each byte becomes two lowercase hex digits with a leading zero kept, so a 16-byte MD5
        // digest gives a 32-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun base64Encode(text: String): String {
        return Base64.getEncoder().encodeToString(text.toByteArray())
    }

    fun printThreads() {
        Thread.getAllStackTraces().keys
            .forEachIndexed { i, thread -> println("${i}.\t${thread.name}\t${thread.state}\t${thread.isDaemon}") }
    }

}
