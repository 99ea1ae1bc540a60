/*
 * Sends order confirmation e-mails for OBPLOG entries from the last two days that have no Sent
 * time. init must run before run so that the SMTP settings and the sender are loaded. run then
 * loads each referenced order with its rows, renders it through an HTML template and mails it to
 * the order's delivery_email. A failure for one order is caught and stored in the Error column,
 * and the entry is still marked as sent, so it is not picked up again.
 */
package businessLogic

import tangram.BigNumber
import tangram.ConfigFileCache
import tangram.DataBuffer
import tangram.HTML
import tangram.Log
import tangram.SMTP
import tangram.SQLconn
import tangram.SQLpool
import tangram.TangramException

class EshopMail {

    /**
     * One SMTP instance is reused for every message, so sendMail clears its body first.
     */
    private val smtp = SMTP()

    fun run(pool: SQLpool) {
        try {
            println("SENDING e-MAIL")
            pool.getSQLconn().use { sql ->
                // read the last two days records
                val rows = sql.queryRows("SELECT Xx, Xh, Rsstav FROM OBPLOG WHERE Xid > (sysdate - 2) and Sent is null ORDER BY Xid")
                while (rows.next()) {
                    val obplogXx = rows.getString("xx")
                    val obphXx = rows.getString("xh")
                    var error = ""
                    try {
                        // Errors for one order are caught here so that the remaining log entries
                        // are still processed.
                        sendOrderNotification(sql, obphXx)
                    }
                    catch (e: Exception) {
                        Log.error(e)
                        error = e.toString()
                    }
                    // mark the OBPLOG as sent
                    val prm = DataBuffer(mapOf("error" to error.take(2000)))
                    sql.execute("UPDATE OBPLOG SET Sent=sysdate, Error=:error WHERE Xx='$obplogXx'", prm)
                }
                rows.close()
            }
        }
        catch (e: Exception) {
            // Any failure outside one order's send, such as in the query or the update, stops the
            // run and is rethrown wrapped.
            throw TangramException("${javaClass}: error in MAIL-daemon", e)
        }
    }

    fun init() {
        try {
            smtp.loadCfg()
        }
        catch(e: Exception)  {
            throw TangramException("${javaClass}: error in SMTP initialization", e)
        }
        smtp.msgFrom = ConfigFileCache.getStr("SmtpFrom")
    }

    fun sendOrderNotification(sql: SQLconn, obphXx: String) {
        try {
            val data = loadOrder(sql, obphXx)
            val html = HTML.process(data, "eshop/orderNotification.ftlh")
            val recipient = data.getString("delivery_email")
            val orderNo = data.getString("cdok")
            val subject = "POTVRZENÍ OBJEDNÁVKY $orderNo"
            // Checked after rendering, so a missing address fails only once the template has been
            // processed.
            if (recipient.isEmpty()) throw TangramException("order header, <delivery_email> field is empty")
            sendMail(recipient, subject, html)
        }
        catch(e: Exception) {
            throw TangramException("ORDER NOTIFICATION $obphXx", e)
        }
    }

    private fun loadOrder(sql: SQLconn, xx: String): DataBuffer {
        var totalBdph = BigNumber()
        var totalSdph = BigNumber()
        // The header fields become the template data; the rows and totals are added to the same
        // buffer.
        val data = sql.querySingle("SELECT * FROM OBPH WHERE Xx='$xx'")
        val rows = ArrayList<DataBuffer>()
        // Rows blocked with R are skipped, the LEFT JOIN keeps rows without a product, and Znazov
        // replaces the product name when it is set. Line totals are rounded per row; for example,
        // Mn 3 at 1.255 gives 3.77.
        val selectRows = """
            SELECT R.Xn, R.Kod, R.Popis, R.Mn, R.Mnzost, R.Cm_bdph, R.Cm_sdph, R.Zlava, R.Sadzba_dph, R.Akcia,
                nvl(R.Znazov, T.Nazov) as Nazov, T.Mj, T.Jmj, T.Jkoef,
                round(R.Mn * R.Cm_bdph, 2) as Sum_bdph,
                round(R.Mn * R.Cm_sdph, 2) as Sum_sdph
            FROM OBPR R LEFT JOIN TOVARY T ON (T.Xx=R.Kod)
            WHERE R.Xh='$xx' and nvl(R.Blok,'#') <> 'R'
            ORDER BY R.Xn
        """.trimIndent()
        sql.queryRows(selectRows).use { rs ->
            while (rs.next()) {
                val rowdata = DataBuffer(rs.data)
                rows.add(rowdata)
                // The order totals are sums of the rounded line amounts, not a rounding of the
                // unrounded sum.
                totalBdph += rowdata.getBigNumber("sum_bdph")
                totalSdph += rowdata.getBigNumber("sum_sdph")
            }
        }
        data.put("rows", rows)
        data.put("sum_bdph", totalBdph)
        data.put("sum_sdph", totalSdph)
        Log.debug("ORDER DATA=$data")
        return data
    }

    private fun sendMail(recipient: String, subject: String, body: String) {
        Log.info("SENDING EMAIL to $recipient: $subject")
        smtp.clearBody()
        smtp.msgTo = recipient
        smtp.msgSubject = subject
        smtp.addHtml(body)
        smtp.send()
    }
}
