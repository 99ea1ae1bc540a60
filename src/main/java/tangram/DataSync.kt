/*
 * Copies one table from the source connection to the destination by walking two key-ordered result
 * sets in step, like a merge. syncTable resets the counters, runs an insert/update pass and then,
 * only if dstDelete is set, a delete pass, and returns a short summary. Each pass compares Xx
 * values with Kotlin string ordering, so it depends on the ORDER BY producing that same order.
 */
package tangram

import java.sql.SQLException

class DataSync(val srcConnection: SQLconn, val dstConnection: SQLconn) {

    var dstDelete = false // sync anche cancellazione record dst non presenti in src
    var dstUpdate = true // sync anche i record dst già presenti
    var countIns = 0 // contatori recordsets processati
    var countUpd = 0
    var countDel = 0

    @JvmOverloads
    @Throws(SQLException::class, TangramException::class)
    fun syncTable(tablename: String, filter: String = ""): String {

        // Counters are reset on every call, so they report only this table.
        countIns = 0
        countUpd = 0
        countDel = 0

        // 2 passate sync separate
        runInsUpd(tablename, filter)
        if (dstDelete) runDel(tablename, filter)

        val result = when {
            (countIns + countUpd + countDel > 0) -> "INS=$countIns UPD=$countUpd DEL=$countDel"
            else -> "no change"
        }
        val filterShow = when { (filter.isNotEmpty()) -> "($filter)" ; else -> "" }

        Log.info("DATASYNC $tablename $result $filterShow")
        return "$tablename $result"
    }

    @Throws(SQLException::class, TangramException::class)
    private fun runInsUpd(tablename : String, filter: String) {

        val src = SQLtable(tablename, srcConnection, false)
        val dst = SQLtable(tablename, dstConnection, false)
        val where = when { (filter.isNotEmpty()) -> "WHERE $filter" ; else -> "" }
        val orderBy = "ORDER BY nlssort(Xx, 'NLS_SORT = BINARY')"
        // Change stamp is Xud, or Xid when that is null, rendered as text, so change detection is
        // plain string inequality.
        val lastChange = "to_char(nvl(Xud, Xid),'YYYYMMDDSSSSS') as Xd"

        val qrySrc = srcConnection.queryRows("SELECT Xx, $lastChange FROM $tablename $where $orderBy")
        val qryDst = dstConnection.queryRows("SELECT Xx, $lastChange FROM $tablename $orderBy")

        // The destination cursor is placed on its first row before the loop and then only ever
        // moves forward.
        qryDst.next()
        while (qrySrc.next()) {

            val Xx = qrySrc.getString("Xx")
            while (!qryDst.isEof() && Xx > qryDst.getString("Xx")) qryDst.next()

            when {
                // A key with no matching destination row is inserted with the full source record.
                Xx != qryDst.getString("Xx") -> {
                    Log.debug("INSERT $tablename $Xx")
                    countIns++
                    src.select(Xx)
                    dst.clear()
                    dst.data.copyFrom(src.data)
                    dst.insert()
                }
                else -> {
                    if (dstUpdate && qrySrc.getString("Xd") != qryDst.getString("Xd")) { // tutto fatto su valori Strings!
                        Log.debug("UPDATE $tablename $Xx")
                        countUpd++
                        src.select(Xx)
                        dst.select(Xx)
                        dst.update(src.data)
                    }
                    // Moves the destination cursor past the matched key so the next source key
                    // starts beyond it.
                    qryDst.next()
                }
            }
        }

        qrySrc.close()
        qryDst.close()
        src.close()
        dst.close()
    }

    // merge delle due query ordinate allo stesso modo sui valori Xx
    @Throws(SQLException::class, TangramException::class)
    private fun runDel(tablename: String, filter: String) {

        val dst = SQLtable(tablename, dstConnection, false)
        val where = if (filter.isNotEmpty()) "WHERE $filter" else ""
        val orderBy = "ORDER BY nlssort(Xx, 'NLS_SORT = BINARY')"
        val commSQL = "SELECT Xx FROM $tablename $where $orderBy"

        val qrySrc = srcConnection.queryRows(commSQL)
        val qryDst = dstConnection.queryRows(commSQL)

        qrySrc.next()
        qryDst.next()
        while (!qryDst.isEof()) {

            // Example: src A,C and dst A,B,C. A equals A, so both cursors advance; C is greater
            // than B, so B is deleted; C equals C. Once src runs out, every remaining dst row is
            // deleted.
            val Xx = qrySrc.getString("Xx")
            val dstXx = qryDst.getString("Xx")

            // src minore o uguale a dst: avanza src (e anche dst se uguali)
            if (!qrySrc.isEof() && Xx <= dstXx) {
                if (Xx == dstXx) qryDst.next()
                qrySrc.next()
                continue
            }

            // record dst non presente in src: cancellazione
            Log.debug("DELETE $tablename $dstXx")
            countDel++
            dst.delete(dstXx)
            qryDst.next()
        }

        qrySrc.close()
        qryDst.close()
        dst.close()
    }
}
