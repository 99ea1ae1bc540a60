/*
 * Runs one Groovy script file, named by the first positional command-line argument, against an
 * Oracle connection. run parses the options, loads configuration, opens the connection and hands
 * it to runGroovy, and any exception ends in run's catch, where it is logged. With an id option,
 * runGroovy also reads the script's input from the TN_RUNSCRIPT row with that Xx key and writes
 * the outcome back to that same row.
 */
package tangram

/**
 * Spusti Groovy SKRIPT
 * argument=FILE definuje subor groovy skriptu
 */
class AppGroovyExec {

//---- FUNCTIONS

    fun run() {

        val appName = "TangramRunScript"
        val dbAlias = Args.find("database")
        val dbUser = Args.find("user")
        val dbPassword = Args.find("password")
        val dbSchema = Args.find("schema")
        val id = Args.find("id")
        // Called after every find, so the named options are already removed; it returns the first
        // argument left, or "" when none remain.
        val fileName = Args.next() // prvy argument

        ConfigFileCache.load()
        CfgApp.load()

        Log.init()
        Log.setName(appName)
        Log.start()
        Log.newline()
        Log.info("$appName start $fileName")

        try {

            if (fileName.isEmpty()) {
                throw TangramException("$appName: nezadaný názov skriptu")
            }

            val db = OraConnector()
            // The explicit connection is used only when all four options are non-empty; otherwise
            // db.init() builds it from configuration.
            if (dbAlias.isNotEmpty() && dbUser.isNotEmpty() && dbPassword.isNotEmpty() && dbSchema.isNotEmpty()) {
                db.init(OraConfigParse(dbAlias), dbUser, dbPassword, dbSchema)
            } else {
                db.init()
            }

            Log.info("Connecting $db")

            // use closes the connection when the block ends, also when runGroovy throws.
            db.getSQLconn().use { sql ->

                runGroovy(fileName, sql, id)

                Log.debug("Closing Oracle connection ...")
            }

        } catch (e: Exception) {

            Log.error(e)

        } finally {

            Log.info("$appName exit")
            Log.stop()
        }
    }

    private fun runGroovy(fileName: String, sql: SQLconn, id: String) {

        val groovy = Groovy()

        // bez databazoveho modu
        if (id.isEmpty()) {
            groovy.executeFile(fileName, sql)
            return
        }

        // databazovy mod zapise stav do databazy

        // apostrofy v id su zdvojene, aby nemohli ukoncit SQL retazec
        val filter = "Xx='${id.replace("'", "''")}'"

        try {

            val dataIn = sql.queryValueStr("SELECT Datain FROM TN_RUNSCRIPT WHERE $filter")

            val result = groovy.executeFile(fileName, sql, dataIn)

            // Only the first 2000 characters of the result text are stored.
            val params = mapOf<String, Any?>("dataout" to result.toString().take(2000))

            sql.execute("UPDATE TN_RUNSCRIPT SET Result='OK', Dataout=:dataout, Xuo=user, Xud=sysdate" +
                        " WHERE $filter", params)
            Log.info("Script finished OK\n${result}")

        } catch (e: Exception) {

            // zapise stav do databazy
            val params = mapOf<String, Any?>("dataout" to e.toString().take(2000))
            // The ERROR row is written before rethrowing, so the table records the failure while
            // run's catch logs the wrapped exception.
            sql.execute("UPDATE TN_RUNSCRIPT SET Result='ERROR', Dataout=:dataout, Xuo=user, Xud=sysdate" +
                        " WHERE $filter", params)

            throw TangramException("Executing groovy $fileName", e)
        }
    }
}
