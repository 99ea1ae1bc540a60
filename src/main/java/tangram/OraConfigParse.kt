package tangram

/**
 * Database given as host:port/service (port 1521 when left out), or as a whole JDBC URL.
 */
class OraConfigParse(alias: String) {
    var host = ""
    var port = 1521
    var service = ""
    var url = ""

    init {
        if (alias.startsWith("jdbc:", true)) {
            url = alias
        } else {
            val hostPort = alias.substringBefore('/')
            host = hostPort.substringBefore(':')
            port = hostPort.substringAfter(':', "").toIntOrNull() ?: port
            service = alias.substringAfter('/', "")
            url = OraConnector.thinUrl(host, port, service)
        }
    }

    override fun toString() = url
}
