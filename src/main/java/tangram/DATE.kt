package tangram

import java.time.LocalDate

/**
 * Date helpers; the formats are those of Convert.
 */
object DATE {

    // yyyy-MM-dd (or dd.MM.yyyy) text to a date, null when it is not a date
    @JvmStatic
    fun fromISO(text: String?): LocalDate? = Convert.toLocalDate(text)

    // SQL literal DATE 'yyyy-MM-dd'
    @JvmStatic
    fun toSQL(date: LocalDate?): String = Convert.formatDateSQL(date)

    // dd.MM.yyyy
    @JvmStatic
    fun toText(date: LocalDate?): String = Convert.formatDDMMYYYY(date)

    // a > b; a null date restricts nothing, so the answer is then false
    @JvmStatic
    fun dateGT(a: LocalDate?, b: LocalDate?): Boolean = a != null && b != null && a > b

    // a < b; a null date restricts nothing, so the answer is then false
    @JvmStatic
    fun dateLT(a: LocalDate?, b: LocalDate?): Boolean = a != null && b != null && a < b
}
