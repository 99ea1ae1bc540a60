/*
 * Tests DataSync copying TOVARY rows from a source connection to a destination connection, each
 * backed by its own in-memory database. Every test gets two new databases, and each sync object is
 * reused across several runs so that counts from later runs show only the changes made since the
 * last one. syncEnds calls syncTable with the table name and an optional filter and returns its
 * summary string, which the tests compare literally. names reads back Xx=Nazov pairs ordered by Xx
 * to check what the destination holds.
 */
package tangram

import java.time.Duration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier

class DataSyncTest {

    /**
     * The nanoTime suffix gives each test instance its own database. DB_CLOSE_DELAY=-1 in
     * TestDb.url keeps in-memory databases alive, so a fixed name would carry rows from one test
     * into the next.
     */
    private val src = TestDb.connect("sync_src_${System.nanoTime()}")
    private val dst = TestDb.connect("sync_dst_${System.nanoTime()}")

    // the merge must end, also on an empty table
    private fun syncEnds(sync: DataSync, filter: String = "") =
        assertTimeoutPreemptively(Duration.ofSeconds(20), ThrowingSupplier { sync.syncTable("TOVARY", filter) })

    private fun names(sql: SQLconn) = sql.queryRows("SELECT Xx, Nazov FROM TOVARY ORDER BY Xx").use { rows ->
        generateSequence { if (rows.next()) "${rows.getString("xx")}=${rows.getString("nazov")}" else null }.toList()
    }

    @Test
    fun syncInsertsUpdatesDeletesThenNoChange() {
        src.execute("""INSERT INTO TOVARY (Xx, Nazov, Xid) VALUES ('A', 'a', sysdate - 5), ('B', 'b', sysdate - 5),
            ('C', 'c', sysdate - 5), ('D', 'd', sysdate - 5)""")
        val sync = DataSync(src, dst)
        sync.dstDelete = true

        assertEquals("TOVARY INS=4 UPD=0 DEL=0", syncEnds(sync))
        // A repeat run with nothing changed must report no change, so rows copied by the first run
        // are not inserted or updated again.
        assertEquals("TOVARY no change", syncEnds(sync))

        src.execute("UPDATE TOVARY SET Nazov='b2', Xud=sysdate WHERE Xx='B'")
        src.execute("DELETE FROM TOVARY WHERE Xx='C'")
        dst.execute("INSERT INTO TOVARY (Xx, Nazov, Xid) VALUES ('AA', 'only in dst', sysdate)")
        src.execute("INSERT INTO TOVARY (Xx, Nazov, Xid) VALUES ('E', 'e', sysdate)")
        // Worked counts: INS=1 is E. UPD=1 is B, whose name and Xud changed. DEL=2 is C, which is
        // gone from the source, plus AA, which exists only in the destination; both are deleted
        // because dstDelete is true.
        assertEquals("TOVARY INS=1 UPD=1 DEL=2", syncEnds(sync))
        assertEquals(listOf("A=a", "B=b2", "D=d", "E=e"), names(dst))
        assertEquals("TOVARY no change", syncEnds(sync))
    }

    @Test
    fun filterAndEmptySource() {
        src.execute("INSERT INTO TOVARY (Xx, Nazov, Xid) VALUES ('P1', 'p', sysdate), ('Q1', 'q', sysdate)")
        val sync = DataSync(src, dst)
        // The filter limits the source to Xx starting with P, so Q1 is never copied and INS is 1.
        assertEquals("TOVARY INS=1 UPD=0 DEL=0", syncEnds(sync, "Xx like 'P%'"))
        assertEquals(listOf("P1=p"), names(dst))

        src.execute("DELETE FROM TOVARY")
        sync.dstDelete = true
        // dstDelete is switched on only after the filtered run. With the source now empty, the one
        // destination row P1 is removed, giving DEL=1.
        assertEquals("TOVARY INS=0 UPD=0 DEL=1", syncEnds(sync))
        assertTrue(names(dst).isEmpty())
    }
}
