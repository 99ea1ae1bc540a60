/*
 * Wraps the JDK HttpServer. start binds the port, routes every path through one context on a
 * cached thread pool, and returns at once. Each exchange is parsed, logged and passed to the
 * registered UserHandler. Exceptions are logged, and an error is sent only when no header has gone
 * out yet. The exchange is closed in every case.
 */
package tangram.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import tangram.Log

/**
 * HTTP server: every request goes to the registered UserHandler.
 */
class TangramHttpServer {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var userHandler: UserHandler? = null

    fun registerUserHandler(handler: UserHandler) { userHandler = handler }

    // returns at once, requests are served in background threads
    fun start(port: Int) {
        val executor = Executors.newCachedThreadPool()
        val server = HttpServer.create(InetSocketAddress(port), 0)
        server.createContext("/") { exchange -> serve(exchange) }
        server.executor = executor
        server.start()
        this.server = server
        this.executor = executor
        Log.info("HTTP server listening on port $port")
    }

    fun stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server?.stop(0)
        executor?.shutdown()
        server = null
        Log.info("HTTP server stopped")
    }

    private fun serve(exchange: HttpExchange) {
        val request = TangramHttpRequest(exchange)
        try {
            request.parseRequest()
            Log.info("HTTP $request")
            userHandler?.handle(request)
        } catch (e: Exception) {
            Log.error(e)
            // Once headers are sent, a second response cannot start, so the error is only logged.
            if (!request.headerSent) request.sendError("", "EXCEPTION", e.toString())
        } finally {
            exchange.close()
        }
    }
}
