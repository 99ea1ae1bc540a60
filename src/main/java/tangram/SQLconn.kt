package tangram

import java.io.Closeable
import java.math.BigDecimal
import java.sql.Connection
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * One database connection; close() closes it, or hands it back when it came from SQLpool.
 */
class SQLconn(val conn: Connection) : Closeable {

    override fun close() = conn.close()

    // SQLcmd already queried, read it with next()
    fun queryRows(cmd: String): SQLcmd = SQLcmd(this, cmd).apply {
        // The command is closed when query() fails, so a failed query does not leave it open.
        try { query() } catch (e: Exception) { close(); throw e }
    }

    // first row, empty when there is none
    fun querySingle(cmd: String): DataBuffer = queryRows(cmd).use { if (it.next()) it.data.clone() else DataBuffer() }

    // first column of the first row
    private fun queryValue(cmd: String): Any? = querySingle(cmd).values.firstOrNull()

    @JvmOverloads
    fun queryValueStr(cmd: String, default: String = ""): String = queryValue(cmd)?.toString() ?: default

    fun queryValueInt(cmd: String): Int = Convert.toInt(queryValue(cmd))

    fun queryValueBigDecimal(cmd: String): BigDecimal? = Convert.toBigDecimal(queryValue(cmd))

    // command with :name parameters, values from params
    @JvmOverloads
    fun execute(cmd: String, params: Map<String, Any?>? = null): Int = SQLcmd(this, cmd, true).use { it.execute(params) }

    // new unique key, in the order of creation: time, counter, random part
    fun createXX(): String = "%013d%04d%s".format(System.currentTimeMillis(), counter.getAndIncrement() % 10000,
        UUID.randomUUID().toString().take(8).uppercase())

    /**
     * Shared by all connections, so keys made in the same millisecond differ in the counter part.
     */
    companion object {
        // Example key: 13 digits of milliseconds, 4 digits of counter mod 10000 and 8 uppercase
        // hex characters, 25 characters in all.
        private val counter = AtomicInteger()
    }

    // max(column)+1 over the rows of the filter, 1 when there are none
    @JvmOverloads
    fun queryMaxPlus(table: String, column: String, filter: String = ""): BigNumber {
        // filter is put into the command as SQL text.
        val where = if (filter.isNotEmpty()) "WHERE $filter" else ""
        // With no rows max is null, so the result is 1; otherwise it is max+1, so 7 gives 8.
        return BigNumber(queryValueBigDecimal("SELECT max($column) FROM $table $where") ?: BigDecimal.ZERO) + 1
    }
}
