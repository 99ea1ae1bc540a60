package tangram

import java.sql.SQLException

import tangram.http.TangramHttpServer

/**
 * My API
 */
class AppAPI {

//--- ATTRIBUTES

    private val appName = "TangramAPI"

//---- FUNCTIONS

    @Throws(SQLException::class)
    fun run() {

        // The pool is created before the try so the finally block can always close it, even when
        // init fails.
        val pool = SQLpool()

        ConfigFileCache.load()
        CfgApp.load()

        Log.init()
        Log.setName(appName)
        Log.start()
        Log.newline()
        Log.info("$appName start")

        try {

            pool.init(appName)

            startAPI(pool)

        } catch (e: Exception) {

            Log.error(e)

        } finally {

            pool.close()
            Log.info("$appName exit")
            Log.stop()
        }
    }

    /**
     * Start HTTP server. Wait for <ENTER> to stop API
     */
    private fun startAPI(pool: SQLpool) {

        val port = CfgApp.httpPort
        val httpServer = TangramHttpServer()
        val myDispatcher = MyAPIDispatcher(pool)

        httpServer.registerUserHandler(myDispatcher)

        // The following call is expected to return immediately.
        httpServer.start(port)

        // Now the server is running in background, so
        // wait for Enter Key to Stop.

        println("PRESS <ENTER> TO STOP ...")
        // Blocks the main thread until a line is read from standard input; the server keeps
        // serving meanwhile.
        readLine()

        // Runs only when ENTER was read; an exception from start skips it and goes to the catch in
        // run.
        httpServer.stop()
    }
}
