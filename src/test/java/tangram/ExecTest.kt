/*
 * Calls main with "exec", a script path and key=value arguments, then checks what the run leaves
 * in TN_RUNSCRIPT, TN_MSG and the log file. setUp writes tangram.ini through TestDb.configure,
 * inserts two run rows and writes a working report script and a failing one. exec clears Args.args
 * before each call so that arguments from one call do not leak into the next.
 */
package tangram

import java.io.File
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The script runner as main starts it: exec <file> [id=..] [database= user= password= schema=].
 */
class ExecTest {

    companion object {
        private lateinit var dir: File
        private lateinit var sql: SQLconn

        @BeforeAll
        @JvmStatic
        fun setUp() {
            dir = TestDb.configure("exec")
            sql = TestDb.connect("exec")
            sql.execute("INSERT INTO TN_RUNSCRIPT (Xx, Datain) VALUES ('R1', '2026-12-12'), ('R2', 'x')")
            // The report script takes the run row's Datain as data and falls back to a fixed day
            // when data is null. It stores the day as text in TN_MSG and returns the Report count
            // plus the first four characters of an MD5 hash.
            File(dir, "report.groovy").writeText("""
                def day = DATE.fromISO(data ?: '2026-01-31')
                sql.execute("INSERT INTO TN_MSG (Xx, Code, Data) VALUES (:xx, 'Report', :d)", [xx: sql.createXX(), d: DATE.toText(day)])
                def n = sql.queryValueInt("SELECT count(*) FROM TN_MSG WHERE Code='Report'")
                "reports=" + NUM.add(new BigDecimal(n), null) + " md5=" + SYS.calcMD5('x').take(4)
                """.trimIndent())
            File(dir, "bad.groovy").writeText("sql.queryValueStr('SELECT NoSuchColumn FROM OBPH')")
        }

        fun exec(vararg args: String) {
            Args.args.clear()
            main(arrayOf("exec", *args))
        }
    }

    private fun runscript(xx: String) = sql.querySingle("SELECT Result, Dataout, Xuo FROM TN_RUNSCRIPT WHERE Xx='$xx'").values.joinToString(" ")

    @Test
    fun scriptWithIdWritesResultAndDataout() {
        // id= is given here before the path and in the failing test after it, so argument order
        // does not matter.
        exec("id=R1", File(dir, "report.groovy").path)
        // The Result, Dataout and Xuo columns are joined by spaces. The result is prefixed with
        // OK, and Xuo is stamped TANGRAM.
        assertEquals("OK reports=1 md5=9dd4 TANGRAM", runscript("R1"))
        assertEquals("12.12.2026", sql.queryValueStr("SELECT Data FROM TN_MSG WHERE Code='Report'"))
    }

    @Test
    fun failingScriptWritesError() {
        exec(File(dir, "bad.groovy").path, "id=R2")
        // The error result carries the exception class and the upper-cased column name.
        // DOT_MATCHES_ALL lets the pattern span a multi-line message.
        assertTrue(runscript("R2").matches(Regex("ERROR tangram.TangramException.*NOSUCHCOLUMN.* TANGRAM", RegexOption.DOT_MATCHES_ALL)))
    }

    @Test
    fun databaseArgumentsAndMissingFile() {
        val other = TestDb.connect("exec_other")
        // With no id= the script gets null data and writes its fallback day, and it writes into
        // the other database named by database=.
        exec(File(dir, "report.groovy").path, "database=${TestDb.url("exec_other")}", "user=tangram", "password=tangram", "schema=PUBLIC")
        assertEquals("31.01.2026", other.queryValueStr("SELECT Data FROM TN_MSG WHERE Code='Report'"))

        // The address is unreachable, so connecting fails. The logged error names the user, the
        // built Oracle URL and the schema but never the password.
        exec(File(dir, "report.groovy").path, "database=localhost:1/XE", "user=u", "password=secret", "schema=S")
        // Without any script path, exec logs a missing-script-name error instead of throwing.
        exec()
        val log = Log.fileName().readText()
        assertTrue(log.contains("ERROR tangram.TangramException: Connecting u@jdbc:oracle:thin:@//localhost:1/XE schema=S"))
        assertFalse(log.contains("secret"))
        assertTrue(log.contains("ERROR tangram.TangramException: TangramRunScript: nezadaný názov skriptu"))
    }
}
