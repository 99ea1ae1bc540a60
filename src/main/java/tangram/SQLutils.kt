package tangram

import java.sql.ResultSet

object SQLutils {

    // current row of the result set into data, keys are the column labels
    @JvmStatic
    fun getDataFromResultset(rs: ResultSet, data: DataBuffer) {
        val meta = rs.metaData
        // Keys are the labels the driver reports, so column aliases in the SELECT become the keys.
        for (i in 1..meta.columnCount) data[meta.getColumnLabel(i)] = Convert.columnToObject(rs.getObject(i))
    }
}
