/*
 * Holds one table row in a DataBuffer and writes it with prepared statements keyed by the row's Xx
 * column. The column list and simple types are read once from result set metadata at construction.
 * insert and update bind values by position in that column order, and statements are cached by SQL
 * text until close(). With audit on, audit columns are not bound; the SQL text sets them to
 * sysdate or user instead.
 */
package tangram

import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types

/**
 * One table's row in data, written by key Xx. Columns come from the table's metadata.
 * With audit on, insert stamps Xid/Xio and update stamps Xud/Xuo (sysdate, database user) where
 * the table has those columns; with audit off, rows are written as they are.
 */
class SQLtable @JvmOverloads constructor(val name: String, val connection: SQLconn, val audit: Boolean = true) {

    val data = DataBuffer()
    /**
     * readColumns runs during construction, so a missing or unreadable table makes the constructor
     * throw TangramException.
     */
    val columns: List<SQLcolumn> = readColumns()
    private val statements = HashMap<String, PreparedStatement>()

    private val auditInsert = setOf("XID", "XIO")
    private val auditUpdate = setOf("XUD", "XUO")

    operator fun get(name: String): Any? = data[name]

    operator fun set(name: String, value: Any?) { data[name] = value }

    fun clear() = data.clear()

    fun createXX(): String = connection.createXX().also { data["xx"] = it }

    @Throws(TangramException::class)
    fun insert() {
        // An empty Xx gets a fresh key that is also stored in data, so the caller can read the new
        // key after insert.
        if (data.getString("xx").isEmpty()) createXX()
        val cols = columns.filter { it.type != SQLtype.OTHER && !(audit && it.name.uppercase() in auditInsert) }
        val stamps = columnsPresent(auditInsert)
        val names = (cols.map { it.name } + stamps).joinToString(", ")
        // Example: with columns Xx, A, Xid and audit on, this builds INSERT INTO T (Xx, A, Xid)
        // VALUES (?, ?, sysdate).
        val values = (cols.map { "?" } + stamps.map(::stamp)).joinToString(", ")
        write("INSERT INTO $name ($names) VALUES ($values)", cols, null)
    }

    @Throws(TangramException::class)
    fun select(xx: String): Boolean {
        data.clear()
        val cmd = "SELECT * FROM $name WHERE Xx = ?"
        try {
            val stm = statement(cmd)
            stm.setString(1, xx)
            stm.executeQuery().use { rs -> if (rs.next()) SQLutils.getDataFromResultset(rs, data) }
        } catch (e: SQLException) {
            throw TangramException("$javaClass select\n$cmd", e)
        }
        // Returns false when no row has this Xx, because data was cleared before the query.
        return data.isNotEmpty()
    }

    // values into data, then the whole row written back under its Xx
    @Throws(TangramException::class)
    fun update(values: Map<String, Any?>) {
        for ((key, value) in values) data[key] = value
        // Xx is left out of SET and bound last, as the WHERE parameter after all column values.
        val cols = columns.filter { it.type != SQLtype.OTHER && !it.name.equals("xx", true) && !(audit && it.name.uppercase() in auditUpdate) }
        val stamps = columnsPresent(auditUpdate)
        val sets = (cols.map { "${it.name} = ?" } + stamps.map { "$it = ${stamp(it)}" }).joinToString(", ")
        // Every column is set from data, not only the keys in values, so a row selected first
        // keeps its other stored values.
        write("UPDATE $name SET $sets WHERE Xx = ?", cols, data.getString("xx"))
    }

    @Throws(TangramException::class)
    fun delete(xx: String) {
        val cmd = "DELETE FROM $name WHERE Xx = ?"
        try {
            statement(cmd).apply { setString(1, xx) }.executeUpdate()
        } catch (e: SQLException) {
            throw TangramException("$javaClass delete\n$cmd", e)
        }
    }

    fun close() {
        statements.values.forEach { it.close() }
        statements.clear()
    }

    private fun readColumns(): List<SQLcolumn> = try {
        connection.conn.createStatement().use { stm ->
            stm.executeQuery("SELECT * FROM $name WHERE 1=0").use { rs ->
                val meta = rs.metaData
                (1..meta.columnCount).map { i ->
                    val type = when (meta.getColumnType(i)) {
                        Types.VARCHAR, Types.CHAR, Types.NVARCHAR, Types.NCHAR, Types.LONGVARCHAR -> SQLtype.STRING
                        Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT,
                        Types.DOUBLE, Types.FLOAT, Types.REAL -> SQLtype.NUMBER
                        Types.DATE, Types.TIMESTAMP -> SQLtype.DATE
                        else -> SQLtype.OTHER
                    }
                    // Only columnNoNulls counts as NOT NULL, so an unknown nullability is treated
                    // as nullable.
                    SQLcolumn(name, meta.getColumnName(i), meta.getColumnTypeName(i), type,
                        meta.getPrecision(i), meta.getScale(i), meta.isNullable(i) != java.sql.ResultSetMetaData.columnNoNulls)
                }
            }
        }
    } catch (e: SQLException) {
        throw TangramException("$javaClass columns of table $name", e)
    }

    // audit columns of the table, when audit is on
    private fun columnsPresent(names: Set<String>): List<String> =
        if (audit) columns.map { it.name }.filter { it.uppercase() in names } else emptyList()

    // time columns get sysdate, user columns the database user
    private fun stamp(column: String) = if (column.uppercase().endsWith("D")) "sysdate" else "user"

    /**
     * One PreparedStatement is kept per distinct SQL text. The insert and update texts depend only
     * on the columns, so each stays a single cache entry.
     */
    private fun statement(cmd: String): PreparedStatement = statements.getOrPut(cmd) { connection.conn.prepareStatement(cmd) }

    private fun write(cmd: String, cols: List<SQLcolumn>, xx: String?) {
        try {
            val stm = statement(cmd)
            // JDBC parameters are 1-based and follow the cols order, which matches the placeholder
            // order the caller built.
            cols.forEachIndexed { i, col -> col.setValue(stm, i + 1, data) }
            // Only update passes xx, and it fills the placeholder that follows all column values.
            if (xx != null) stm.setString(cols.size + 1, xx)
            stm.executeUpdate()
        } catch (e: SQLException) {
            throw TangramException("$javaClass write\n$cmd\n$data", e)
        }
    }
}
