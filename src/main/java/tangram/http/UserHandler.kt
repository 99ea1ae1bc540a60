package tangram.http

/**
 * The application's part of each HTTP request.
 */
interface UserHandler {
    /**
     * Runs on a server thread. The server logs what it throws and answers with an error.
     */
    fun handle(request: TangramHttpRequest)
}
