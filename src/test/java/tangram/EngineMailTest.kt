/*
 * Runs AppGroovyEngine against the TN_MSG message table and a script folder, sending mail to an
 * in-process GreenMail SMTP server on a free local port. The companion object starts that server,
 * writes tangram.ini through TestDb.configure, places three scripts and seeds shop data plus two
 * orders. The SMTP server, the database and the folder are shared by every test in the class.
 * queue feeds messages in, result reads the Result column back, and html pulls the body of the
 * mail sent to one address.
 */
package tangram

import businessLogic.ppg.PpgOrder
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Multipart
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Script engine on a real message table and script folder, order mails and the mail batch,
 * against an in-process SMTP server.
 */
class EngineMailTest {

    companion object {
        private val smtp = GreenMail(ServerSetup(TestDb.freePort(), "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        private lateinit var scripts: File
        private lateinit var sql: SQLconn

        @BeforeAll
        @JvmStatic
        fun start() {
            smtp.start()
            // ScriptInterval and the Smtp settings point the engine and the mailer at the local
            // server. Authentication is off on both sides to match the server configuration.
            scripts = TestDb.configure("engine", "ScriptInterval=1", "SmtpHost=127.0.0.1", "SmtpPort=${smtp.smtp.port}",
                "SmtpAuth=false", "SmtpFrom=eshop@localhost")
            File("scripts/OrderNotification.groovy").copyTo(File(scripts, "OrderNotification.groovy"))
            // Hello has a side effect and a return value: it inserts a TN_RUNSCRIPT row keyed by
            // its data and returns "hello " plus that data.
            File(scripts, "Hello.groovy").writeText("sql.execute(\"INSERT INTO TN_RUNSCRIPT (Xx, Datain) VALUES (:d, :d)\", [d: data])\n\"hello \" + data")
            // Fails throws, so the test can check that the exception text becomes the message's
            // Result.
            File(scripts, "Fails.groovy").writeText("throw new IllegalStateException('broken ' + data)")
            sql = TestDb.connect("engine")
            TestDb.seed(sql)
            // O2 has a null Delivery_email, which drives the empty-field error checked for O2 and
            // for the OBPLOG row L2.
            sql.execute("""INSERT INTO OBPH (Xx, Druhdok, Cdok, Datum, Delivery_company, Delivery_email) VALUES
                ('O1', 'ESHOP', 7, DATE '2026-12-12', 'Alfa s.r.o.', 'jan@localhost'), ('O2', 'ESHOP', 8, DATE '2026-12-12', 'Beta', null)""")
            // One row of O1 has quantity 2 at 9.5 without and 11.69 with VAT. The mail is expected
            // to show line totals of 19.00 and 23.38, which is 2 × 11.69.
            sql.execute("INSERT INTO OBPR (Xx, Xh, Xn, Kod, Mn, Cm_bdph, Cm_sdph) VALUES ('R1', 'O1', 1, 'P1', 2, 9.5, 11.69)")
        }

        @AfterAll
        @JvmStatic
        fun stop() = smtp.stop()
    }

    /**
     * Each message is split at spaces into code and data, so it needs at least one space; "Hello
     * world" becomes code Hello with data world. Xid is sysdate plus i seconds, so the rows are
     * stamped one second apart in argument order.
     */
    private fun queue(vararg messages: String) = messages.forEachIndexed { i, message ->
        val (code, data) = message.split(" ")
        sql.execute("INSERT INTO TN_MSG (Xx, Code, Data, Xid) VALUES (:xx, :code, :data, sysdate + :n / 86400.0)",
            mapOf("xx" to sql.createXX(), "code" to code, "data" to data, "n" to i))
    }

    /**
     * Takes the single received mail whose first recipient matches, and returns its first MIME
     * part as text. single throws if no mail, or more than one, went to that address.
     */
    private fun html(to: String) = (smtp.receivedMessages.single { it.allRecipients[0].toString() == to }.content as Multipart).getBodyPart(0).content as String

    private fun result(code: String, data: String) = sql.queryValueStr("SELECT Result FROM TN_MSG WHERE Code='$code' and Data='$data'")

    @Test
    fun engineRunsQueueUntilQuit() {
        // Builds, prices and saves an order whose delivery email is eva@localhost, so the engine's
        // notification for it can be checked next to O1's.
        PpgOrder().apply { // as POST /PPG/ORDER stores it
            loadJson(sql, TangramJsonParser().parse("""{"header":{"sim":0,"customer_id":"C100","delivery_shop":"SK101","payment":"V",
                "shipping_service":"DPD","delivery_email":"eva@localhost"},"rows":[{"type":"P","item_id":"P1","quantity":2},{"type":"C","item_id":"kupon10"}]}"""))
            calculatePrices(sql)
            calculateDelivery(sql)
            saveDB(sql)
        }
        // QUIT stops the run, so the later "Hello later" message stays unprocessed and its Result
        // is empty.
        queue("Hello world", "Fails x", "OrderNotification O1", "OrderNotification O2", "QUIT -", "Hello later")
        // Empty standard input gives the engine no Enter key, leaving the QUIT message as the only
        // thing that ends run().
        System.setIn(ByteArrayInputStream(ByteArray(0)))
        AppGroovyEngine().run()

        assertEquals("hello world", result("Hello", "world"))
        assertEquals("world", sql.queryValueStr("SELECT Datain FROM TN_RUNSCRIPT WHERE Xx='world'"))
        assertEquals("java.lang.IllegalStateException: broken x", result("Fails", "x"))
        assertEquals("OK", result("OrderNotification", "O1"))
        assertTrue(result("OrderNotification", "O2").contains("<delivery_email> field is empty"))
        assertEquals("QUIT", result("QUIT", "-"))
        assertEquals("", result("Hello", "later"))

        val mail = smtp.receivedMessages.single { it.allRecipients[0].toString() == "jan@localhost" }
        assertTrue(mail.subject.endsWith("OBJEDNÁVKY 7"))
        assertTrue(html("jan@localhost").contains("Alfa s.r.o."))
        assertTrue(html("jan@localhost").contains("<td>9.50</td><td>11.69</td><td>19.00</td><td>23.38</td>"))
        // The computed order expects 23.37 for the same unit prices. The inserted O1 row expects
        // 23.38, so the two line totals are not derived the same way.
        assertTrue(html("eva@localhost").contains("<td>9.50</td><td>11.69</td><td>19.00</td><td>23.37</td>"))
        assertTrue(html("eva@localhost").contains("Celkem s DPH: <b>25.83</b>"))
    }

    @Test
    fun enterStopsEngine() {
        queue("Hello enter")
        // A single newline on standard input makes run() return after the one queued message has
        // been handled.
        System.setIn(ByteArrayInputStream("\n".toByteArray()))
        AppGroovyEngine().run()
        assertEquals("hello enter", result("Hello", "enter"))
    }

    @Test
    fun mailBatchSendsUnsentRowsOfTwoDays() {
        // Worked case for the batch. L1, one day back and unsent, is mailed. L2 belongs to O2,
        // which has no email, so it fails but is still marked sent. L3, three days back, is
        // outside the window and stays untouched. L4 was already sent.
        sql.execute("""INSERT INTO OBPLOG (Xx, Xh, Xid, Sent) VALUES ('L1', 'O1', sysdate - 1, null), ('L2', 'O2', sysdate, null),
            ('L3', 'O1', sysdate - 3, null), ('L4', 'O1', sysdate, sysdate - 1)""")
        val before = smtp.receivedMessages.size
        main(arrayOf("mail"))

        // Only L1 produces a mail, so exactly one message is added to the server's count.
        assertEquals(before + 1, smtp.receivedMessages.size)
        val rows = sql.queryRows("SELECT Xx, Sent, Error FROM OBPLOG ORDER BY Xx")
        val state = generateSequence { if (rows.next()) "${rows.getString("xx")} ${rows.get("sent") != null} ${rows.getString("error").contains("delivery_email")}" else null }.toList()
        assertEquals(listOf("L1 true false", "L2 true true", "L3 false false", "L4 true false"), state)
    }
}
