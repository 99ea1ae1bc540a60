package tangram

import businessLogic.TN_MSG
import businessLogic.TN_MSG_DATA

import groovy.lang.Binding
import groovy.util.GroovyScriptEngine

import java.io.IOException

/**
 * Groovy scripts engine
 *    - spusta skripty zapisane v groovy
 *    - jeden prikaz v jednom subore skriptu : scriptname.groovy pre command CODE
 *    - parameter DATA nacitava do premennej "data" cez Binding
 *    - subory skriptov su ulozene v adresari definovanom parametrom ScriptDir
 */
class AppGroovyEngine {

//--- ATTRIBUTES

    val appName = "TangramScriptEngine"
    private var scriptInterval = 60
    private var scriptDir = "."

    val smtp = SMTP()

//---- FUNCTIONS

    fun run() {

        ConfigFileCache.load()
        CfgApp.load()
        // Read after ConfigFileCache.load so the configured values replace the defaults of 60
        // seconds and the current directory.
        scriptInterval = ConfigFileCache.getInt("ScriptInterval", 60)
        scriptDir = ConfigFileCache.getStr("ScriptDir", ".")

        Log.init()
        Log.setName(appName)
        Log.start()
        Log.newline()
        Log.info("$appName start, interval=$scriptInterval, dir=$scriptDir")

        smtp.loadCfg()
        smtp.msgFrom = ConfigFileCache.getStr("SmtpFrom")

        try {

            val db = OraConnector()
            db.init()
            Log.info("Connecting $db")

            db.getSQLconn().use { sql ->

                val engine = GroovyScriptEngine(scriptDir)

                println("PRESS <ENTER> to EXIT")

                while (true) {

                    // A QUIT message ends the loop before the wait, so shutdown does not sit
                    // through another interval.
                    if (!executeCycle(sql, engine)) {
                        Log.debug("EXIT (break by QUIT message)")
                        break
                    }

                    // Any pending keyboard input ends the loop within about one second of the key
                    // press.
                    if (!waitWithCheck(scriptInterval)) {
                        Log.debug("EXIT (break by keyboard)")
                        break
                    }
                }

                // Logged inside use, so the connection is still open at this point and is closed
                // right after the block.
                Log.debug("Closing Oracle connection ...")
            }

        } catch (e: Exception) {

            Log.error(e)

        } finally {

            Log.info("$appName exit")
            Log.stop()
        }
    }

    /**
     * Wait for some seconds with 1x second check for pressed <ENTER> key
     * @return false=stopnute klavesnicou
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun waitWithCheck(waitSeconds: Int): Boolean {

        // With waitSeconds of 60 this makes 60 one-second sleeps, checking the keyboard after each
        // one.
        for (i in 1..waitSeconds) {

            Thread.sleep(1000) // 1000 msec = 1 sec

            // Input is detected but never read, so the typed characters stay in the buffer.
            if (System.`in`.available() > 0) { // systemova klavesnica
                return false
            }
        }

        return true
    }

    /**
     * Check queue and process messages one by one
     * @return false podla prijateho QUIT
     */
    private fun executeCycle(sql: SQLconn, engine: GroovyScriptEngine): Boolean {

        val msgList = TN_MSG.list(sql, "")
        Log.debug("Check MSG QUEUE, size=${msgList.size}")

        for (msg in msgList) {

            // Messages after a QUIT in the same list are left unprocessed by this cycle.
            if (msg.code.equals("quit", true)) {

                TN_MSG.markProcessed(sql, msg.xx, "QUIT")
                return false
            }

            executeScript(sql, msg, engine)
        }

        return true
    }

    private fun executeScript(sql: SQLconn, msg: TN_MSG_DATA, engine: GroovyScriptEngine) {

        val binding = Binding()
        binding.setVariable("sql", sql)
        binding.setVariable("smtp", smtp)
        binding.setVariable("dir", scriptDir)
        binding.setVariable("data", msg.data)

        val scriptName = msg.code + ".groovy"
        Log.info("Run script $scriptName, data=${msg.data}")

        // A failing script is logged and its exception text is stored as the result, so one bad
        // message does not stop the loop.
        val result = try {
            engine.run(scriptName, binding)
        } catch (e: Exception) {
            Log.error(e)
            e.toString()
        }

        Log.info("Script finished, result=${result}")
        // A script returning null gives the string "null" here.
        TN_MSG.markProcessed(sql, msg.xx, result.toString())
    }
}
