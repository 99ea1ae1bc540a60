package tangram

import businessLogic.API_HAME
import businessLogic.API_PPG
import tangram.http.TangramHttpRequest
import tangram.http.UserHandler

/**
 * Routes each request by its path to a request handler, with a connection from the pool.
 */
class MyAPIDispatcher(private val pool: SQLpool) : UserHandler {

    override fun handle(request: TangramHttpRequest) {
        // Prefixes are matched with case; every other path goes to the base handler.
        val handler = when {
            request.path.startsWith("/HAME/") -> API_HAME()
            request.path.startsWith("/PPG/") -> API_PPG()
            else -> TangramRequestHandler()
        }
        // Each request gets its own connection, handed back to the pool when the handler returns
        // or throws.
        pool.getSQLconn().use { sql -> handler.execute(request, sql) }
    }
}
