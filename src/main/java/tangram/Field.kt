/*
 * Describes one DataModel field by name, type, size, decimals and two labels, and toString gives
 * name:TYPE(size,decimals).
 */
package tangram

enum class FieldType { TEXT, NUMBER, DATE, TIME, BOOLEAN }

/**
 * Description of one DataModel field.
 */
class Field {
    var name = ""
    var type = FieldType.TEXT
    var size = 0
    var decimals = 0
    var labelShort = ""
    var labelLong = ""

    override fun toString() = "$name:$type($size,$decimals)"
}
