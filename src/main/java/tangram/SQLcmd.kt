/*
 * Wraps a JDBC prepared statement whose parameters are reached by name or by position, binds
 * values to it, runs updates or queries, and reads result rows into a shared DataBuffer. The
 * constructor may rewrite :name markers to ? and record the names in prmNames, while prmIsSet
 * tracks which ones are bound. Values arrive through set() or through a map given to execute() or
 * query(). checkPrm refuses to run while any parameter is unbound. After query(), each next()
 * clears data and fills it with the current row, which the get* accessors read by column name, and
 * close() releases the result set and the statement.
 */
package tangram

import java.io.Closeable
import java.math.BigDecimal
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.time.LocalDate
import java.time.LocalDateTime

class SQLcmd(
    val connection: SQLconn,
    val cmd: String,
    parseParams: Boolean = false,
) : Closeable {
    /**
     * Entry i is JDBC parameter i+1, either a lowercase name or a position such as "1". A name
     * used twice gets two entries, so set(name) reaches only the first.
     */
    val prmNames = ArrayList<String>()
    var prmIsSet = ArrayList<Boolean>()

    val data = DataBuffer()
    /**
     * parseCommand appends to prmNames and prmIsSet, so those properties must be declared above
     * this line, because Kotlin initializes properties in declaration order.
     */
    val cmdParsed = if (parseParams) parseCommand(cmd) else cmd
    val stm: PreparedStatement = prepareStatement(cmdParsed)
    // A command without :name parsing names its ? markers by position, so set(index) reaches them.
    init { if (!parseParams) repeat(stm.parameterMetaData.parameterCount) { prmNames.add("${it + 1}"); prmIsSet += false } }
    var resultSet: ResultSet? = null
    /**
     * Counts the rows fetched by next(), and query() resets it to 0.
     */
    var row = 0
    private var eof = false // set when next() ran past the last row, also of an empty result

    override fun close() {
        if (resultSet != null && !resultSet!!.isClosed) resultSet!!.close()
        if (!stm.isClosed) stm.close()
    }

    private fun parseCommand(cmdOld: String): String =
        // prepare command and parameters
        // prepared statement expects parameters as ? marks
        // here each :name is replaced by ? and the names are collected in order
        StringBuilder().apply {
            val prmName = StringBuilder()
            var modePrm = false
            for (c in cmdOld) when {
                // A colon always starts a new marker, even inside quotes. For example, "id = :Id
                // and x=:y" becomes "id = ? and x=?" with the names [id, y].
                c == ':' -> {
                    modePrm = true
                    append('?')
                    prmName.clear()
                }

                modePrm && (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_') -> prmName.append(c)
                // A name ends at its first character that is not an ASCII letter, digit or
                // underscore, and that character is kept in the output.
                modePrm -> {
                    prmNames.add(prmName.toString().lowercase())
                    prmIsSet += false
                    modePrm = false
                    append(c)
                }

                else -> append(c)
            }
            // A name at the very end of the command has no character after it to end it, so it is
            // recorded here.
            if (modePrm) {
                prmNames.add(prmName.toString().lowercase())
                prmIsSet += false
            }
        }.toString()

    private fun prepareStatement(parsedCommand: String): PreparedStatement = try {
        connection.conn.prepareStatement(parsedCommand)
    } catch (excep: Exception) {
        throw TangramException("${javaClass} prepare statement\n$parsedCommand", excep)
    }

    /**
     * Returns -1 for an unknown name. The match is exact, so callers must pass the lowercase form.
     */
    fun getPrm(name: String): Int = prmNames.indexOf(name)

    @Throws(TangramException::class)
    fun set(index: Int, value: Any?) {
        // An index outside 1..prmNames.size is ignored without an error and marks nothing as set.
        if (index <= 0 || index > prmNames.size) return
        try {
            val valueJDBC = when (value) {
                is BigNumber -> value.toBigDecimalOrNull()
                is TangramDate -> value.value
                else -> value
            }
            stm.setObject(index, valueJDBC)
        } catch (excep: Exception) {
            throw TangramException("${javaClass} set parameter=${prmNames[index - 1]}, value=$value, query:\n$cmd", excep)
        }
        // The parameter is marked bound only after setObject succeeded.
        prmIsSet[index - 1] = true
    }

    @Throws(TangramException::class)
    fun set(name: String, value: Any?) {
        val parameterIndex = getPrm(name) + 1
        // An unknown name gives 0 here and is ignored.
        if (parameterIndex <= 0) return
        this.set(parameterIndex, value)
    }

    fun get(name: String): Any? = this.data[name]
    fun getInt(name: String): Int = this.data.getInt(name)
    fun getBigNumber(name: String): BigNumber = this.data.getBigNumber(name)
    fun getBigDecimal(name: String): BigDecimal = this.data.getBigDecimal(name)
    fun getDate(name: String): LocalDate? = this.data.getDate(name)
    fun getString(name: String): String = this.data.getString(name)
    fun getTime(name: String): LocalDateTime? = this.data.getTime(name)
    fun getTimeMinutes(name: String): Int? = this.data.getTimeMinutes(name)

    @Throws(SQLException::class, TangramException::class)
    private fun setPrmFromMap(data: Map<String, Any?>?) {
        // Without a map the values bound by set() stay. Clearing makes every value from an earlier
        // run unbound on the statement, but prmIsSet stays true, so checkPrm cannot catch a key
        // missing from this map.
        if (data == null) return
        stm.clearParameters()
        // Map keys must be the lowercase names or, for positional commands, the position digits.
        prmNames.forEachIndexed { index, name ->
            if (data.containsKey(name.lowercase()))
                this.set(index + 1, data[name])
        }
    }

    @Throws(TangramException::class)
    private fun checkPrm() {
        // Lists at most five unbound names, and joinToString marks any further ones as truncated.
        prmNames.filterIndexed { index, _ -> !prmIsSet[index] }.joinToString(limit = 5).let {
            if (it.isNotEmpty()) throw TangramException("${javaClass} parameters not initialized: $it\n$cmd")
        }
    }

    fun execute(prmValues: Map<String, Any?>? = null): Int {
        setPrmFromMap(prmValues)
        checkPrm()
        return try {
            // Returns the row count that JDBC reports for the update.
            stm.executeUpdate()
        } catch (excep: Exception) {
            throw TangramException("${javaClass} execute\n$cmdParsed", excep)
        }
    }

    fun query(prmValues: Map<String, Any?>? = null) {
        // State is reset before binding, so a failing query leaves no row from an earlier run.
        data.clear()
        row = 0
        eof = false
        setPrmFromMap(prmValues)
        checkPrm()
        try {
            resultSet = stm.executeQuery()
        } catch (excep: Exception) {
            throw TangramException("${javaClass} query\n$cmdParsed", excep)
        }
    }

    operator fun next(): Boolean {
        // Data is cleared first, so after the last row, or with no query run, data is empty.
        data.clear()
        if (resultSet == null) return false
        if (resultSet!!.isClosed) return false
        if (!resultSet!!.next()) { eof = true; return false }
        row++
        SQLutils.getDataFromResultset(resultSet!!, data)
        return true
    }

    /**
     * Stays false until next() has run past the end, even when the result is empty.
     */
    @Throws(SQLException::class)
    fun isEof() = eof
}
