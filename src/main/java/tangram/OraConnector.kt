/*
 * Holds the Oracle URL, user, password and schema, filled either from CfgApp or from an
 * OraConfigParse plus explicit credentials. Each getSQLconn call opens a fresh JDBC connection
 * from these values and wraps it in SQLconn.
 */
package tangram

import java.sql.DriverManager

/**
 * Oracle connection settings; each getSQLconn() opens a new connection.
 */
class OraConnector {

    var url = ""
    var user = ""
    var password = ""
    var schema = ""

    companion object {
        fun thinUrl(host: String, port: Int, service: String) = "jdbc:oracle:thin:@//$host:$port/$service"
    }

    // from CfgApp: OraUrl when set, else OraHost, OraPort, OraService
    fun init() {
        url = CfgApp.oraUrl.ifEmpty { thinUrl(CfgApp.oraHost, CfgApp.oraPort, CfgApp.oraService) }
        user = CfgApp.oraUser
        password = CfgApp.oraPassword
        schema = CfgApp.oraSchema
    }

    fun init(config: OraConfigParse, user: String, password: String, schema: String) {
        url = config.url
        this.user = user
        this.password = password
        this.schema = schema
    }

    fun getSQLconn(): SQLconn {
        val conn = try {
            DriverManager.getConnection(url, user, password)
        } catch (e: Exception) {
            // The message uses toString, which shows the user, URL and schema but not the
            // password.
            throw TangramException("Connecting $this", e)
        }
        // With an empty schema, the connection keeps the login user's default schema.
        if (schema.isNotEmpty()) conn.schema = schema
        return SQLconn(conn)
    }

    override fun toString() = "$user@$url schema=$schema"
}
