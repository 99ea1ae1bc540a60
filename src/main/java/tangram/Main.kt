/*
 * Picks the application from the first argument, compared in lowercase. The mail run opens a pool,
 * and its finally block closes the pool and stops file logging even when the run throws.
 */
package tangram

import businessLogic.EshopMail

/**
 * Start: the first argument picks the application.
 */
fun main(args: Array<String>) {
    Args.init(args)
    when (Args.next().lowercase()) {
        "api" -> AppAPI().run()
        "engine" -> AppGroovyEngine().run()
        "exec" -> AppGroovyExec().run()
        "mail" -> runMail()
        else -> println("usage: java -jar tangram.jar api | engine | exec <file> [id=..] [database=.. user=.. password=.. schema=..] | mail")
    }
}

// order mails of the OBPLOG rows not sent yet
private fun runMail() {
    val appName = "TangramMail"
    // Both loads must come before Log.init, because Log.init reads its settings from CfgApp.
    ConfigFileCache.load()
    CfgApp.load()
    Log.init()
    Log.setName(appName)
    Log.start()
    Log.newline()
    Log.info("$appName start")
    val pool = SQLpool()
    try {
        pool.init(appName)
        val mail = EshopMail()
        mail.init()
        mail.run(pool)
    } catch (e: Exception) {
        Log.error(e)
    } finally {
        pool.close()
        Log.info("$appName exit")
        Log.stop()
    }
}
