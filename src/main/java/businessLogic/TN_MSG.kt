package businessLogic

import tangram.SQLconn

data class TN_MSG_DATA(val xx: String, val code: String, val data: String)

/**
 * Message queue in table TN_MSG: a message is a script code with its data; Processed and Result
 * are filled when it has run.
 */
object TN_MSG {

    // unprocessed messages, oldest first; filter is an SQL condition, "" = all
    @JvmStatic
    fun list(sql: SQLconn, filter: String): List<TN_MSG_DATA> {
        val and = if (filter.isNotEmpty()) "and ($filter)" else ""
        val result = ArrayList<TN_MSG_DATA>()
        // Rows are ordered by Xid, then Xx, so messages written in the same second keep their
        // creation order.
        sql.queryRows("SELECT Xx, Code, Data FROM TN_MSG WHERE Processed is null $and ORDER BY Xid, Xx").use { rs ->
            while (rs.next()) result.add(TN_MSG_DATA(rs.getString("xx"), rs.getString("code"), rs.getString("data")))
        }
        return result
    }

    @JvmStatic
    fun markProcessed(sql: SQLconn, xx: String, result: String) {
        // Result is cut to its first 2000 characters before it is written.
        sql.execute("UPDATE TN_MSG SET Processed=sysdate, Result=:result, Xuo=user, Xud=sysdate WHERE Xx=:xx",
            mapOf("result" to result.take(2000), "xx" to xx))
    }

    @JvmStatic
    fun write(sql: SQLconn, code: String, data: String) {
        // Processed stays null, so list() returns this message until markProcessed runs for its
        // Xx.
        sql.execute("INSERT INTO TN_MSG (Xx, Code, Data, Xio, Xid) VALUES (:xx, :code, :data, user, sysdate)",
            mapOf("xx" to sql.createXX(), "code" to code, "data" to data))
    }
}
