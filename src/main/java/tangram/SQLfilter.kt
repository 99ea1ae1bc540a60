package tangram

import java.time.LocalDate

/**
 * WHERE clause of column=value conditions. Values are written as escaped SQL literals, because
 * the clause is handed on as text.
 */
class SQLfilter {

    private val conditions = ArrayList<String>()

    fun date(column: String, value: LocalDate) { conditions.add("$column=${DATE.toSQL(value)}") }

    /**
     * Single quotes are doubled, so a'b becomes 'a''b'.
     */
    fun str(column: String, value: String) { conditions.add("$column='${value.replace("'", "''")}'") }

    /**
     * toPlainString keeps exponents out of the literal, so 1E+3 is written 1000.
     */
    fun num(column: String, value: BigNumber) { conditions.add("$column=${value.toBigDecimal().toPlainString()}") }

    // "WHERE a=.. and b=..", "" without conditions
    fun where(): String = if (conditions.isEmpty()) "" else conditions.joinToString(" and ", "WHERE ")
}
