/*
 * Wraps a nullable BigDecimal so arithmetic, comparison and formatting follow fixed rules for a
 * missing value: plus and minus keep the non-null side, times and div give zero, and equals and
 * compareTo count a null on this side as zero. The three format fields are set only by the
 * setFormat methods, which change this instance and return it, and they are read only by toString.
 * With the default fields, toString returns the plain digits; otherwise it pads decimals, swaps
 * the decimal point and inserts group separators.
 */
package tangram

import com.fasterxml.jackson.annotation.JsonValue

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Decimal BigDecimal value with null support
 * nasobenie a delenie s null dava 0 (null x null = 0, null x x = 0)
 * ak je parameter null - zabudni v operacii = vypocitaj z hodnot co existuju (2+null=2, 2-null=2)
 */
class BigNumber(@field:JsonValue private val value: BigDecimal?) {

//---- ATTRIBUTES

    private var decimals = 0 // pocet desatinnych miest
    private var grouping: String = "" // heading space: ' ' ',' '.'
    private var decpoint: Char = '.' // delimit decimals: '.' ','

    companion object {
        private const val PRECISION = 8 // scale = pocet desatinnych miest vysledku
    }

//---- CONSTRUCTORS


    constructor() : this(null as BigDecimal?)
    constructor(initValue: Int) : this(BigDecimal(initValue))
    constructor(initValue: Long) : this(BigDecimal(initValue))
    /**
     * A Double is scaled to PRECISION places with HALF_UP, so 0.1 becomes 0.10000000 rather than
     * the long exact binary expansion.
     */
    constructor(initValue: Double) : this(BigDecimal(initValue).setScale(PRECISION, RoundingMode.HALF_UP))
    /**
     * Text that does not parse gives a null value.
     */
    constructor(initValue: String) : this(initValue.toBigDecimalOrNull())
    constructor(initValue: Any?) : this(null as BigDecimal?)


//---- FUNCTIONS

    fun isNull(): Boolean {
        return value == null
    }

    fun isNullOrZero(): Boolean {
        return value == null || value.signum() == 0
    }

    fun isNonZero(): Boolean {
        return value != null && value.signum() != 0
    }

    fun toBigDecimal(): BigDecimal {
        return value ?: BigDecimal.ZERO
    }

    fun toBigDecimalOrNull(): BigDecimal? {
        return value
    }

    /**
     * Vracia "" pre null
     */
    override fun toString(): String {

        if (value == null) {
            return ""
        }

        val plain = value.toPlainString()

        // setFormatFree keeps decimals 0 but sets decpoint to ',', so it still takes the formatted
        // path below.
        if (decimals == 0 && grouping.isEmpty() && decpoint == '.') {
            return plain
        }


        val buf = StringBuilder(plain)







        // nestandardny format cisla : decimals + insert & replace string pre miesto decimal point + group space

        var point = buf.indexOf(".")
        // With no decimal point, point marks the end, which is where a point would be appended.
        if (point < 0) point = buf.length

        if (decimals > 0) {

            if (point == buf.length) {
                buf.append('.')
            }
            // Example with setFormatCurrency on 1234567.5: plain is "1234567.5", point 7,
            // decAppend = 2 - (9 - 7 - 1) = 1, giving "1234567.50"; digits beyond decimals are
            // kept, not rounded.
            val decAppend = decimals - (buf.length - point - 1)
            if (decAppend > 0) {
                for (i in 1..decAppend) {
                    buf.append('0')
                }
            }
        }

        // The point is swapped only when digits follow it, so an integer printed with decimals 0
        // gets no separator.
        if (decpoint != '.' && buf.length > point + 1) {
            buf.setCharAt(point, decpoint)
        }

        if (grouping.isNotEmpty() && point > 3) {

            // znamienko minus sa neoddeluje od cislic
            val firstDigit = if (buf.startsWith("-")) 2 else 1
            // Separators go in from right to left, so earlier positions stay valid; the example
            // continues with i=4, then i=1, giving "1 234 567,50", and for "-1234", firstDigit 2
            // gives "-1 234".
            for (i in point - 3 downTo firstDigit step 3) {
                buf.insert(i, grouping)
            }
        }

        return buf.toString()

    }

    override fun equals(other: Any?): Boolean {

        val a = value ?: BigDecimal.ZERO
        val b = other.toBigDecimalSafe()

        return a.compareTo(b) == 0
    }

    // equal numbers of any scale hash alike, as equals compares them by value
    override fun hashCode(): Int = (value ?: BigDecimal.ZERO).stripTrailingZeros().hashCode()

    operator fun compareTo(other: Any?): Int {

        val a = value ?: BigDecimal.ZERO
        val b = other.toBigDecimalSafe()

        return if (a > b) 1 else if (a < b) -1 else 0
    }

    operator fun unaryMinus(): BigNumber {
        // Negating a null value returns this same instance.
        return if (value == null) this else BigNumber(value.negate())
    }

    operator fun unaryPlus(): BigNumber {
        return this
    }

    // PLUS MINUS - prenasa nenullovu hodnotu

    operator fun plus(addValue: BigNumber): BigNumber {
        if (addValue.value == null) return this
        if (this.value == null) return addValue
        return BigNumber(this.value + addValue.value)
    }

    operator fun minus(subValue: BigNumber): BigNumber {
        if (subValue.value == null) return this
        // A null minuend acts as zero, so null - 5 gives -5.
        if (this.value == null) return BigNumber(subValue.value.negate())
        return BigNumber(this.value - subValue.value)
    }

    operator fun times(mulValue: BigNumber): BigNumber {
        return if (mulValue.value == null || this.value == null) BigNumber(BigDecimal.ZERO)
        else BigNumber(this.value * mulValue.value)
    }

    /**
     * The quotient is rounded HALF_UP to PRECISION places, so 1 / 3 gives 0.33333333; a zero
     * divisor makes BigDecimal.divide throw ArithmeticException.
     */
    operator fun div(divValue: BigNumber): BigNumber {
        return if (divValue.value == null || this.value == null) BigNumber(BigDecimal.ZERO)
        else BigNumber(this.value.divide(divValue.value, PRECISION, RoundingMode.HALF_UP))
    }

    operator fun plus(addValue: Int): BigNumber {
        return plus(BigNumber(addValue))
    } // this+i

    operator fun minus(addValue: Int): BigNumber {
        return minus(BigNumber(addValue))
    } // this-i

    operator fun times(addValue: Int): BigNumber {
        return times(BigNumber(addValue))
    } // * scalar

    operator fun div(addValue: Int): BigNumber {
        return div(BigNumber(addValue))
    } // / scalar

    fun multiply(mulValue: BigNumber): BigNumber {
        return if (mulValue.value == null || this.value == null) BigNumber(BigDecimal.ZERO)
        else BigNumber(this.value * mulValue.value)
    }

    /**
     * HALF_UP rounding, so 2.345 with round(2) gives 2.35; a null value stays null.
     */
    fun round(digits: Int): BigNumber {
        return if (value == null)
            this
        else
            BigNumber(value.setScale(digits, RoundingMode.HALF_UP))
    }

    /**
     * A null other, or a null value on either side, yields the non-null side; on a tie this is
     * returned.
     */
    fun max(other: BigNumber?): BigNumber {
        if (other == null) return this
        if (this.value == null) return other
        if (other.value == null) return this
        if (other.value > this.value) return other
        return this
    }

    fun toStringOrNull(): String {
        // Unlike toString, this gives the text "null" for no value and uses BigDecimal.toString,
        // which may print exponent notation.
        return if (value == null) "null" else value.toString()
    }

    fun toInt(): Int {
        // BigDecimal.toInt drops the fraction, so 2.9 gives 2; null gives 0.
        return value?.toInt() ?: 0
    }

    fun toLong(): Long {
        return value?.toLong() ?: 0L
    }

    fun setFormatCurrency(): BigNumber {

        this.decimals = 2
        this.decpoint = ','
        this.grouping = " "
        return this
    }

    fun setFormatCurr5(): BigNumber {

        this.decimals = 5
        this.decpoint = ','
        this.grouping = " "
        return this
    }

    fun setFormatQuantity(): BigNumber {

        this.decimals = 3
        this.decpoint = ','
        this.grouping = " "
        return this
    }

    /**
     * Keeps however many decimals the value has, with ',' and space grouping, so 12345.5 prints
     * "12 345,5".
     */
    fun setFormatFree(): BigNumber {

        this.decimals = 0
        this.decpoint = ','
        this.grouping = " "
        return this
    }
}
