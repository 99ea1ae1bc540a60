package tangram

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Application log: every line goes to the console, and between start() and stop() also to the log
 * file in CfgApp.logDir (one file a day when logDaily). Usable before init(): console only, debug
 * lines included.
 */
object Log {

//---- ATTRIBUTES

    private var name = "tangram"
    private var dir = ""
    private var daily = true
    /**
     * Debug lines stay on until init() reads CfgApp, so early start-up is logged in full.
     */
    private var debugLevel = true
    private var toFile = false
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

//---- FUNCTIONS

    // settings from CfgApp, so CfgApp.load() must run first
    @JvmStatic
    fun init() {
        dir = CfgApp.logDir ?: ""
        daily = CfgApp.logDaily
        debugLevel = CfgApp.logDebugLevel
    }

    @JvmStatic
    fun setName(name: String) { this.name = name }

    @JvmStatic
    fun start() { toFile = true }

    @JvmStatic
    fun stop() { toFile = false }

    @JvmStatic
    fun newline() = write("")

    @JvmStatic
    fun info(text: String) = line("INFO ", text)

    @JvmStatic
    fun debug(text: String) { if (debugLevel) line("DEBUG", text) }

    @JvmStatic
    fun error(text: String) = line("ERROR", text)

    @JvmStatic
    fun error(e: Throwable) = line("ERROR", e.stackTraceToString())

    /**
     * A daily log gives name_yyyy-MM-dd.log from the current date, so a run past midnight
     * continues in a new file.
     */
    fun fileName(): File = File(dir, if (daily) "${name}_${LocalDate.now()}.log" else "$name.log")

    private fun line(level: String, text: String) = write("${LocalDateTime.now().format(timeFormat)} $level $text")

    /**
     * Synchronized, so lines from concurrent request threads are not interleaved in the file.
     */
    @Synchronized
    private fun write(text: String) {
        println(text)
        if (!toFile) return
        try {
            val file = fileName()
            // The log folder is created on each write when missing. A write failure is printed to
            // the console, not thrown.
            file.absoluteFile.parentFile?.mkdirs()
            file.appendText(text + "\n")
        } catch (e: Exception) {
            println("ERROR: cannot write log file ${fileName()}\n$e")
        }
    }
}
