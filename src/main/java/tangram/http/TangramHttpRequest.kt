/*
 * Wraps one HttpExchange. parseRequest fills queryMap from the query, then reads the body and
 * parses it as JSON into bodyMap when it starts with '{'. A response is sent as headers first,
 * through sendHeader or sendHeaderJSON, and then body text through writer or jsonWriter, which
 * both sit on the same response stream. Headers must be added before sendHeader, and method and
 * path are upper-cased, so comparisons must use upper case.
 */
package tangram.http

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

import tangram.DataBuffer
import tangram.Log
import tangram.TangramException
import tangram.TangramJsonParser
import tangram.TangramJsonWriter

class TangramHttpRequest(val exc: HttpExchange) {
    val requestHeaders  = exc.requestHeaders
    val responseHeaders = exc.responseHeaders
    val method          = exc.requestMethod.uppercase()
    val uri             = exc.requestURI

    val path            = uri.path.uppercase()
    val queryString     = uri.query?:""
    val queryMap        = DataBuffer()

    var bodyString      = ""
    var bodyMap         = DataBuffer()

    val outStream       = exc.responseBody
    val writer          = outStream.writer()

    val jsonWriter      = TangramJsonWriter(writer)
    val inStream        = exc.requestBody
    val reader          = inStream.reader()

    var headerSent      = false
    var responseStatus  = 0

    override fun toString() = "($method) $uri"

    private fun parseQuery(query: String) {
        // Pairs are split on '&' and the first '=' only, so "a=b=c" gives key "a" and value "b=c";
        // keys and values are URL-decoded after the split, a '+' stays a plus.
        query.split('&').forEach { item ->
            if (item.isNotEmpty()) {
                val idx = item.indexOf('=')
                when {
                    idx >= 0 -> {
                        val key = decode(item.take(idx)).trim()
                        val value = decode(item.substring(idx + 1)).trim()
                        queryMap.put(key, value)
                    }
                    else -> {
                        queryMap.put(decode(item).trim(), "")
                    }
                }
            }
        }
    }

    /**
     * URLDecoder turns '+' into a space, so each plus is escaped as %2B first and decodes back to
     * '+'.
     */
    private fun decode(text: String) = URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8)

    private fun parseBody(body: String) {
        // A body that does not start with '{', such as a JSON array, form data or text with
        // leading whitespace, leaves bodyMap as the empty DataBuffer, and bodyString still holds
        // the raw text.
        if(body.isNotEmpty() && body.startsWith('{')) {
            bodyMap = TangramJsonParser().parse(body)
        }
    }

    fun parseRequest() {
        parseQuery(uri.rawQuery?:"") // split before decoding, so an encoded & or = stays in its value
        // readText drains the request stream, so calling parseRequest a second time gives an empty
        // bodyString.
        bodyString = reader.readText()
        parseBody(bodyString)
    }

    fun getQueryString(key: String): String = queryMap.getString(key)

    /**
     * A key that is present with an empty value also throws.
     */
    fun getQueryStringRequired(key: String): String {
        val value = queryMap.getString(key)
        if(value.isEmpty()) throw TangramException("Query parameter [$key] is required")
        return value
    }

    fun addHeader(key: String, value: String) {
        responseHeaders.add(key, value)
    }

    @JvmOverloads
    fun sendHeader(status: Int = 200) {
        // Length 0 makes HttpExchange use chunked encoding, so the body may be any length; headers
        // added after this call are not sent.
        exc.sendResponseHeaders(status, 0)
        headerSent = true
        responseStatus = status
    }

    fun sendHeaderJSON() {
        addHeader("Content-Type", "application/json; charset=utf-8")
        sendHeader()
    }

    /**
     * bodyString and queryMap are only filled if parseRequest ran first.
     */
    fun sendEchoResponse(message: String = "ECHO", status: Int = 200) {
        addHeader("Content-Type", "text/plain; charset=utf-8")
        sendHeader(status)

        writer.write("Tangram HTTP server\n")
        writer.write(message + "\n\n")

        writer.write("URI $uri\n")
        writer.write("METHOD $method\n")
        writer.write("PATH $path\n")

        writer.write("QUERY $queryString\n")
        queryMap.forEach { key, value -> writer.write("  $key=$value\n")  }

        writer.write("HEADERS:\n")
        requestHeaders.forEach { key, value -> writer.write("  $key=$value\n") }

        writer.write("BODY:\n")
        writer.write(bodyString + '\n')

        writer.flush()
    }

    @JvmOverloads
    fun sendOk(id: String = "", text: String = "") {
        sendHeaderJSON()
        jsonWriter.begin()
        jsonWriter.pair("result", "OK")
        jsonWriter.pair("id", id)
        jsonWriter.pair("text", text)
        jsonWriter.end()
        jsonWriter.flush()
    }

    fun sendError(id: String, errid: String, errtext: String) {
        // The reply still uses HTTP status 200 and signals the failure through result ERROR in the
        // body.
        Log.error("id=$id error=$errid $errtext")

        sendHeaderJSON()
        jsonWriter.begin()
        jsonWriter.pair("result", "ERROR")
        jsonWriter.pair("id", id)
        jsonWriter.pair("errid", errid)
        jsonWriter.pair("errtext", errtext)
        jsonWriter.end()
        jsonWriter.flush()
    }
}
