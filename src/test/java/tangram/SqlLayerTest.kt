/*
 * Tests SQLconn, SQLcmd, SQLtable, SQLfilter and DataModel on one in-memory database per test
 * instance. They cover parameter binding, row stamping, rounding to column scale, max-plus-one
 * numbering, WHERE building and reading result-set metadata.
 */
package tangram

import java.math.BigDecimal
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SqlLayerTest {

    private val sql = TestDb.connect("sqllayer")

    @Test
    fun namedParametersAndUnsetOne() {
        // Parameter names match regardless of case, so :Xx binds the key "xx". A colon inside a
        // value is not taken for a parameter.
        sql.execute("INSERT INTO TN_RUNSCRIPT (Xx, Datain) VALUES (:Xx, :data)", mapOf("xx" to "P1", "data" to "a:b"))
        assertEquals("a:b", sql.queryValueStr("SELECT Datain FROM TN_RUNSCRIPT WHERE Xx='P1'"))
        val e = assertThrows<TangramException> {
            // A parameter with no value fails before anything runs, and the error names the unset
            // parameter.
            sql.execute("UPDATE TN_RUNSCRIPT SET Result=:result WHERE Xx=:xx", mapOf("xx" to "P1"))
        }
        assertTrue(e.message!!.contains("parameters not initialized: result"), e.message)

        // The true argument turns on :name binding. Without it, parameters are the JDBC ? markers
        // set by position.
        SQLcmd(sql, "UPDATE TN_RUNSCRIPT SET Result=:result WHERE Xx=:xx", true).use { it.set("result", "BY NAME"); it.set("xx", "P1"); it.execute() }
        SQLcmd(sql, "UPDATE TN_RUNSCRIPT SET Dataout=? WHERE Xx=?").use { it.set(1, "BY INDEX"); it.set(2, "P1"); it.execute() }
        assertEquals("BY NAME BY INDEX", sql.queryValueStr("SELECT Result || ' ' || Dataout FROM TN_RUNSCRIPT WHERE Xx='P1'"))
    }

    @Test
    fun tableStampsInsertAndUpdate() {
        val t = SQLtable("TOVARY", sql)
        t["nazov"] = "Paint"
        t["jhm"] = BigDecimal("1.2345")
        // insert generates Xx and stamps the creation columns, as checked after the select below.
        t.insert()
        val xx = t.data.getString("xx")
        assertTrue(xx.isNotEmpty() && !xx.contains(':'))

        assertTrue(t.select(xx))
        assertEquals("TANGRAM", t["xio"])
        assertNotNull(t["xid"])
        assertNull(t["xud"])
        // 1.2345 is rounded to the column's three decimals as 1.235, so a half rounds up here.
        assertEquals(BigDecimal("1.235"), t["jhm"])

        // update stamps Xuo and Xud, which stayed null after insert.
        t.update(mapOf("nazov" to "Paint 2"))
        assertTrue(t.select(xx))
        assertEquals("Paint 2", t["nazov"])
        assertEquals("TANGRAM", t["xuo"])
        assertNotNull(t["xud"])

        t.delete(xx)
        assertFalse(t.select(xx))
        // A select that finds nothing also clears the buffered data.
        assertTrue(t.data.isEmpty())
        t.close()
    }

    @Test
    fun tableWithoutStampsWritesRowAsItIs() {
        // The false argument turns stamping off, so the given Xx, Xio and Xid are written as they
        // are and update leaves Xud null.
        val t = SQLtable("TOVARY", sql, false)
        t["xx"] = "K1"
        t["xio"] = "someone"
        t["xid"] = LocalDate.of(2020, 1, 2)
        t.insert()
        t.update(mapOf("nazov" to "copied"))
        assertTrue(t.select("K1"))
        assertEquals("someone", t["xio"])
        assertEquals(LocalDate.of(2020, 1, 2), t["xid"])
        assertNull(t["xud"])
        assertEquals("copied", t["nazov"])
    }

    @Test
    fun numberTooWideForColumnIsNull() {
        val t = SQLtable("TOVARY", sql)
        t["jkoef"] = BigDecimal("1234567890.5")  // NUMBER(12,3): 13 digits
        t["jhm"] = BigDecimal("123456789.4444")  // rounds to 123456789.444, 12 digits
        t.insert()
        t.select(t.data.getString("xx"))
        // The value too wide for its column is stored as null instead of making the insert fail.
        assertNull(t["jkoef"])
        assertEquals(BigDecimal("123456789.444"), t["jhm"])
    }

    @Test
    fun maxPlusAndFilter() {
        // With no matching rows the result is 1; otherwise it is the maximum plus one, so 41 gives
        // 42.
        assertEquals(BigNumber(1), sql.queryMaxPlus("OBPH", "Cdok", "Druhdok='NONE'"))
        sql.execute("INSERT INTO OBPH (Xx, Druhdok, Cdok, Datum) VALUES ('F1', 'O''K', 41, DATE '2024-03-01')")
        assertEquals(BigNumber(42), sql.queryMaxPlus("OBPH", "Cdok", "Druhdok='O''K'"))

        val filter = SQLfilter()
        filter.date("Datum", LocalDate.of(2024, 3, 1))
        filter.str("Druhdok", "O'K")
        filter.num("Cdok", BigNumber(41))
        // str doubles the single quote, date becomes a DATE literal, and conditions are joined
        // with "and". An empty filter gives an empty string, so it can be placed after FROM
        // unchanged.
        assertEquals("WHERE Datum=DATE '2024-03-01' and Druhdok='O''K' and Cdok=41", filter.where())
        assertEquals("F1", sql.queryValueStr("SELECT Xx FROM OBPH ${filter.where()}"))
        assertEquals("", SQLfilter().where())
    }

    @Test
    fun dataModelFromResultSet() {
        sql.execute("INSERT INTO TOVCENY (Xx, Kod, Cm_bdph, Datum_od) VALUES ('M1', 'K', 1.5, DATE '2024-01-01')")
        val model = DataModel()
        sql.conn.createStatement().executeQuery("SELECT Kod, Cm_bdph, Datum_od FROM TOVCENY WHERE Xx='M1'").use { rs ->
            model.fieldsFromResultSet(rs)
            rs.next()
            model.dataFromResultSet(rs)
        }
        // Field labels keep the case of the query, while data keys are lower case, as the "kod"
        // lookup below shows.
        assertEquals(listOf("Kod", "Cm_bdph", "Datum_od"), model.fields.map { it.labelShort })
        // the stand-in names its types NUMERIC and TIMESTAMP, where Oracle says NUMBER and DATE
        assertEquals(FieldType.TIME, model.fields[2].type)
        assertEquals("K", model.data["kod"])
        // A TIME field gives a LocalDateTime even at midnight, unlike Convert.columnToObject,
        // which turns a midnight Timestamp into a LocalDate.
        assertEquals(LocalDate.of(2024, 1, 1).atStartOfDay(), model.data["datum_od"])
    }
}
