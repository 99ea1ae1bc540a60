package tangram

import tangram.http.TangramHttpRequest

// Extend this to implement your own AJAX request handler

open class TangramRequestHandler {

    protected lateinit var request: TangramHttpRequest
    protected lateinit var sql: SQLconn
    protected lateinit var json: TangramJsonWriter

    // Entry point for the request
    fun execute(request: TangramHttpRequest, sql: SQLconn) {
        this.request = request
        this.sql = sql
        json = request.jsonWriter

        // handle() runs before the header check so an override may send its own header; a lateinit
        // field read before execute() throws.
        handle()

        // If handle() didn't send an HTTP header then auto send one now
        if (!request.headerSent) {
            request.sendHeaderJSON()
        }
        // Flush happens after the header so buffered JSON follows it.
        json.flush()
    }

    // Override handle() to handle the request
    protected open fun handle() {
        request.sendEchoResponse()
    }


}
