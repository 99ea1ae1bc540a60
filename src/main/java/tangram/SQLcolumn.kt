/*
 * Binds one column's value from a DataBuffer into a prepared-statement slot according to its
 * SQLtype, fitting the value to the column's size and decimals. Blank strings, numbers that are
 * missing or too large, and unusable dates go in as SQL NULL, and other types bind nothing.
 */
package tangram

import java.math.BigDecimal
import java.math.RoundingMode
import java.sql.Date
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.time.LocalDate
import java.time.LocalDateTime

class SQLcolumn(
    val tableName: String,
    val name: String,
    val typeNative: String,
    val type: SQLtype,
    val size: Int = 0,
    val decimals: Int = 0,
    val nullable: Boolean = true,
) {
    @Throws(SQLException::class)
    fun setValue(stm: PreparedStatement, index: Int, data: DataBuffer) = when (type) {
        SQLtype.STRING -> {
            val value = data.getString(name)
            // Whitespace-only text counts as blank, and other text is cut to size characters.
            if (value.isBlank()) stm.setNull(index, Types.VARCHAR) else stm.setString(index, value.take(size))
        }

        SQLtype.NUMBER -> {
            val value = normalizeBigDecimal(data.getBigDecimalOrNull(name))
            if (value == null) stm.setNull(index, Types.NUMERIC) else stm.setBigDecimal(index, value)
        }

        // A LocalDateTime is bound as a timestamp, and a string that DATE.fromISO cannot parse
        // binds NULL.
        SQLtype.DATE -> when (val value = data[name]) {
            null -> stm.setNull(index, Types.DATE)
            is LocalDate -> stm.setDate(index, Date.valueOf(value))
            is LocalDateTime -> stm.setTimestamp(index, Timestamp.valueOf(value))
            is String -> DATE.fromISO(value)?.let { stm.setDate(index, Date.valueOf(it)) } ?: stm.setNull(index, Types.DATE)
            else -> stm.setNull(index, Types.DATE)
        }

        else -> {}
    }

    /**
     * With decimals 2 and size 5, 123.456 becomes 123.46 (precision 5, kept). 1234.5 becomes
     * 1234.50, whose precision of 6 exceeds size, so null is returned and NULL is bound.
     */
    private fun normalizeBigDecimal(value: BigDecimal?): BigDecimal? = value
        ?.setScale(decimals, RoundingMode.HALF_UP)
        ?.takeIf { it.precision() <= size }
}
