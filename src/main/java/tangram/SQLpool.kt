package tangram

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

/**
 * Connection pool with the settings of OraConnector; close() of a SQLconn from here hands the
 * connection back.
 */
class SQLpool {

    private var dataSource: HikariDataSource? = null

    fun init(appName: String) {
        val db = OraConnector()
        db.init()
        Log.info("Connection pool $appName: $db")
        val config = HikariConfig()
        config.poolName = appName
        config.jdbcUrl = db.url
        config.username = db.user
        config.password = db.password
        // The schema is set only when given, as in OraConnector.
        if (db.schema.isNotEmpty()) config.schema = db.schema
        dataSource = HikariDataSource(config)
    }

    /**
     * Fails with a TangramException before init() or after close().
     */
    fun getSQLconn(): SQLconn = SQLconn(dataSource?.connection ?: throw TangramException("SQLpool: init() was not called"))

    fun close() {
        // close() may be called again; once the pool is gone it does nothing.
        dataSource?.close()
        dataSource = null
    }
}
