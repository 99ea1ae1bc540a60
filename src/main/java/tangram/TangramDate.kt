/*
 * Holds an optional LocalDate, built from year, month and day, from a LocalDateTime with its time
 * dropped, or from a java.sql.Date; any other argument leaves it empty, and toString then gives an
 * empty string.
 */
package tangram

import java.sql.Date
import java.time.LocalDate
import java.time.LocalDateTime

class TangramDate(val value: LocalDate? = null) {
    constructor(year: Int, month: Int, day: Int) : this(LocalDate.of(year, month, day))
    constructor(initvalue: LocalDateTime) : this(initvalue.toLocalDate())
    constructor(initvalue: Date) : this(initvalue.toLocalDate())
    constructor(initValue: Any?) : this(null as LocalDate?)
    override fun toString(): String {
        return (value?.toString()) ?: ""
    }
}
