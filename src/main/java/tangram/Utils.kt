/*
 * Converts strings and common numeric values to BigDecimal, either returning null when conversion
 * fails or falling back to zero.
 */
package tangram

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

fun String.isBigDecimal(): Boolean = this.toBigDecimalOrNull() != null

/**
 * Doubles are accepted only when finite, and are rounded half-up to 8 decimal places; any other
 * type gives null.
 */
fun Any?.toBigDecimalNull() = when(this) {
    null          -> null
    is BigNumber  -> this.toBigDecimalOrNull()
    is BigDecimal -> this
    is BigInteger -> BigDecimal(this)
    is Int        -> BigDecimal(this)
    is Long       -> BigDecimal(this)

    is Double     -> if (this.isFinite()) BigDecimal(this).setScale(8, RoundingMode.HALF_UP) else null

    is String     -> this.toBigDecimalOrNull()
    else          -> null
}

fun Any?.toBigDecimalSafe() = this.toBigDecimalNull() ?: BigDecimal.ZERO
