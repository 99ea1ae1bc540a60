package tangram

import java.sql.ResultSet
import java.sql.SQLException

/**
 * Contenitore model data generico: ospita vettore di Field + generico hash-map dati di valori DataBuffer
 */
class DataModel {

    // vettore campi
    val fields = arrayListOf<Field>()

    // buffer hash-map record dati
    val data =  DataBuffer()

    override fun toString() = fields.toString()

    fun clearFields() = fields.clear()

    fun clearData() = data.clear()

    fun add(field: Field) = fields.add(field)

    // impostazion vettore campi partendo dallo schema del resultSet
    @Suppress("DEPRECATION")
    @Throws(SQLException::class)
    fun fieldsFromResultSet(rs: ResultSet) {
        // Earlier fields are dropped, so the model reflects only this result set's columns.
        clearFields()
        val meta = rs.metaData
        for (i in 1 .. meta.columnCount) {
            val field = Field()
            field.name = meta.getColumnName(i)
            // Only these three type names are mapped; any other column type, BOOLEAN included,
            // becomes TEXT.
            field.type = when (meta.getColumnTypeName(i)) {
                "NUMBER" -> FieldType.NUMBER
                "DATE" -> FieldType.DATE
                "TIMESTAMP" -> FieldType.TIME
                else -> FieldType.TEXT
            }
            field.size = meta.getPrecision(i)
            field.decimals = meta.getScale(i)
            // "CUSTOMER_ID" becomes "Customer_id".
            field.labelShort = field.name.lowercase().capitalize()
            field.labelLong = meta.getSchemaName(i) + '.' + meta.getTableName(i) + ' ' + meta.getColumnLabel(i)
            add(field)
        }
    }

    // carica il record corrente del resultSet nel buffer dati
    @Throws(SQLException::class)
    fun dataFromResultSet(rs: ResultSet) {
        // Clearing first keeps values from a previous row from surviving in columns that are no
        // longer in fields.
        clearData()
        for (f in fields) {
            val value = when(f.type) {
                FieldType.NUMBER -> rs.getBigDecimal(f.name)
                FieldType.DATE -> rs.getDate(f.name)?.toLocalDate()
                FieldType.TIME -> rs.getTimestamp(f.name)?.toLocalDateTime()
                FieldType.BOOLEAN -> rs.getString(f.name)
                else -> rs.getString(f.name)
            }
            // A SQL NULL is stored as a null value, so get() turns it into "" when nullSafe is on.
            data.put(f.name, value)
        }
    }

}
