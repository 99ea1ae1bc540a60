package tangram

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.DriverManager

/**
 * Test databases: H2 in memory, Oracle mode, with the schema and the stand-in procedures.
 */
object TestDb {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * connections with the same name share data. "\;" separates two INIT statements, because a
     * plain ";" would end the URL setting.
     */
    fun url(name: String) = "jdbc:h2:mem:$name;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
        "INIT=RUNSCRIPT FROM 'classpath:/db/schema.sql'\\;RUNSCRIPT FROM 'stubs/oracle.sql'"

    fun connect(name: String) = SQLconn(DriverManager.getConnection(url(name), "tangram", "tangram"))

    // the shop's rows of src/test/resources/shop.sql
    fun seed(sql: SQLconn) { sql.conn.createStatement().use { it.execute("RUNSCRIPT FROM 'classpath:/shop.sql'") } }

    fun freePort() = ServerSocket(0).use { it.localPort }

    // settings of the applications: a tangram.ini of database name and extra lines, loaded; logs and
    // scripts go to its folder
    fun configure(name: String, vararg lines: String): File {
        val dir = Files.createTempDirectory("tangram").toFile()
        val ini = File(dir, "tangram.ini")
        // Extra lines come after the defaults.
        ini.writeText((listOf("OraUrl=${url(name)}", "user=tangram", "password=tangram", "LogDir=${dir.path}", "ScriptDir=${dir.path}") + lines).joinToString("\n"))
        // The ini must be loaded before CfgApp and Log read their settings from it.
        ConfigFileCache.load(ini.path)
        CfgApp.load()
        Log.init()
        return dir
    }
}
