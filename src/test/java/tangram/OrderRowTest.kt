/*
 * Saves an OrderRow through an OBPR SQLtable under an OrderHead, then loads a row back joined with
 * TOVARY and checks both its toString and its JSON export. The TangramJsonWriter given to the row
 * is the one exportJSON writes into, so begin and end must wrap that call.
 */
package tangram

import businessLogic.OrderHead
import businessLogic.OrderRow
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class OrderRowTest {

    @Test
    fun saveLoadAndExport() {
        val sql = TestDb.connect("orderrow")
        sql.execute("INSERT INTO TOVARY (Xx, Nazov, Mj) VALUES ('P1', 'Farba', 'ks')")
        val obpr = SQLtable("OBPR", sql)
        val row = OrderRow(sql, TangramJsonWriter())
        row.rowid = 3
        row.kod = "P1"
        row.mn = BigNumber(2)
        row.cm_cena = BigNumber("9.5")
        row.zlava = BigNumber(5)
        row.saveDB(obpr, OrderHead("H1", "S01", "EUR"))
        // Saving the same row twice inserts a second record instead of updating the first, as the
        // count of 2 shows. Xh, Sklad and Mena come from the OrderHead.
        row.saveDB(obpr, OrderHead("H1", "S01", "EUR"))
        obpr.close()
        assertEquals(2, sql.queryValueInt("SELECT count(*) FROM OBPR WHERE Xh='H1' and Sklad='S01' and Mena='EUR'"))

        val loaded = OrderRow(sql, TangramJsonWriter())
        loaded.loadDB(sql.querySingle("SELECT R.*, T.Nazov, T.Mj FROM OBPR R JOIN TOVARY T ON T.Xx=R.Kod WHERE R.Xh='H1'"))
        // Quantity is shown with three decimals and price with five, followed by the item name
        // taken from the TOVARY join.
        assertEquals("3. ItemID=P1 Qty=2.000 Price=9.50000/ Farba", loaded.toString())

        loaded.json.begin()
        loaded.exportJSON()
        loaded.json.end()
        // Whitespace is stripped so the checks do not depend on layout, and ObjectMapper confirms
        // the text is valid JSON.
        val text = loaded.json.toString().replace(Regex("\\s"), "")
        ObjectMapper().readTree(text)
        // A price never set, cd_cena, is exported as null, not left out.
        assertTrue(text.contains("\"riadok\":3,\"kod\":\"P1\",\"mn\":2.000,") && text.contains("\"cm_cena\":9.50000,") && text.contains("\"cd_cena\":null,"), text)
    }
}
