package tangram

/**
 * Database given as host:port/service (port 1521 when left out), or as a whole JDBC URL.
 */
class OraConfigParse(alias: String) {

    /**
     * Example: "db:1522/ORCL" gives jdbc:oracle:thin:@//db:1522/ORCL, and "db/ORCL" uses port
     * 1521.
     */
    val url = if (alias.startsWith("jdbc:", true)) alias else {
        val hostPort = alias.substringBefore('/')
        OraConnector.thinUrl(hostPort.substringBefore(':'), hostPort.substringAfter(':', "").toIntOrNull() ?: 1521, alias.substringAfter('/', ""))
    }

    override fun toString() = url
}
