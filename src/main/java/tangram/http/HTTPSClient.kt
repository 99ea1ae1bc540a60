/*
 * Wraps one HTTPS connection that is opened when the client is constructed. Headers and basic auth
 * are set first, then a single post or get sends the request. post stores the status, message and
 * body in the response fields instead of throwing on a write failure, and isError reads that
 * stored code afterwards. post disconnects when it finishes, while get leaves disconnecting to
 * close.
 */
package tangram.http

import java.net.URL

import javax.net.ssl.HttpsURLConnection

import tangram.SYS

class HTTPSClient(val urlText: String) {
    private val url = URL(urlText)
    val connection = url.openConnection() as HttpsURLConnection
    var responseCode = 0
    var responseMsg  = ""
    var responseText = ""

    fun close() = connection.disconnect()

    fun setHeader(key: String, value: String) { connection.setRequestProperty(key, value) }

    fun setBasicAuth(user: String, password: String) { setHeader("Authorization", "Basic " + SYS.base64Encode("$user:$password")) }

    fun post(body: String) {
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true

            connection.outputStream.writer().use {
                it.write(body)
                it.flush()
            }

        } catch (e: Exception) {
            // A failure while sending is recorded as status 404, with the URL and exception text
            // as the body, so isError reports it.
            responseCode = 404
            responseMsg  = "404"
            responseText = "HTTP CLIENT POST: $urlText\n$e"
            close()
            return
        }

        responseCode = connection.responseCode
        responseMsg  = connection.responseMessage ?: ""
        try {
            connection.inputStream.use {
                responseText = String(it.readBytes())
            }
        } catch (x: Exception) {
            // on HTTP errors the body is only available from the error stream
            connection.errorStream?.use {
                responseText = String(it.readBytes())
            }
        }

        close()
    }

    fun get(): String {
        connection.requestMethod = "GET"
        connection.connect()
        // For an HTTP error status, inputStream throws here, and unlike post there is no fallback
        // to the error stream.
        val responseText = String(connection.inputStream.readBytes())
        connection.inputStream.close()
        return responseText
    }

    fun isError() = responseCode >= 400

    /**
     * Prints the status, the cipher suite, and the type, hash and key details of each server
     * certificate of the given connection, which must already be connected.
     */
    fun info(con: HttpsURLConnection) {
        println("Response Code : " + con.responseCode)
        println("Cipher Suite : " + con.cipherSuite)
        println("\n")
        val certs = con.serverCertificates
        for (cert in certs) {
            println("Cert Type : " + cert.type)
            println("Cert Hash Code : " + cert.hashCode())
            println("Cert Public Key Algorithm : " + cert.publicKey.algorithm)
            println("Cert Public Key Format : " + cert.publicKey.format)
            println("\n")
        }
    }
}
